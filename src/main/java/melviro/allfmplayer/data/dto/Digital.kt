/*
 * Simple XML maps each inline Channel element under a Digital root into the stations list; Channel
 * elements may be absent.
 */
package melviro.allfmplayer.data.dto

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "Digital", strict = false)
data class Digital(@field:ElementList(inline = true, name = "Channel", required = false)
                   @param:ElementList(inline = true, name = "Channel", required = false) var channels: MutableList<Station>)
