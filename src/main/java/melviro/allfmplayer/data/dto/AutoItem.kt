/*
 * Groups a list of stations under an id, name and art string.
 */
package melviro.allfmplayer.data.dto

class AutoItem(val id:String, val name:String, val art:String, val child:List<Station>)
