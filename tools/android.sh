#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): puts the AARs' classes on the class path, packages the
# resources with Debian's aapt for Robolectric, and makes the station-server stand-in's keystore.
# Arguments: the keystore's path and its password.
set -euo pipefail
export LC_ALL=C
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-x $t/gen-r $t/generated-sources/r
mkdir -p $t/aar-x $t/gen-r $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=()
packages=()
for aar in $t/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    x=$t/aar-x/$name
    unzip -qo "$aar" -d "$x"
    # Test-only libraries go beside the tests.
    out=$t/test-classes
    [ -f $t/aar/main/$name.aar ] && out=$t/classes
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ -f $t/aar/main/$name.aar ] || continue
    if [ -d "$x/res" ]; then
        # aapt knows API 29 at most: drop newer folders, lStar and the short form of id items.
        rm -rf "$x"/res/*-v3[0-9]* "$x"/res/*-v[4-9][0-9]*
        find "$x/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
            -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$x/res")
    fi
    if [ -s "$x/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I $framework -J $t/gen-r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_

# The committed R.java stays: fail where aapt gave one of its resources another id.
ids() { awk '/class [a-z]+ /{c=$0; sub(/.*class /,"",c); sub(/ .*/,"",c)} /static final int/{l=$0; gsub(/[ ;\t]/,"",l); sub(/publicstaticfinalint/,"",l); print c"."l}' "$1" | sort -t= -k1,1; }
diff=$(join -t= -o 1.1,1.2,2.2 <(ids src/main/java/melviro/allfmplayer/R.java) <(ids $t/gen-r/melviro/allfmplayer/R.java) | awk -F= '$2!=$3')
if [ -n "$diff" ]; then echo "resource ids differ from R.java: $diff"; exit 1; fi
rm $t/gen-r/melviro/allfmplayer/R.java
cp -r $t/gen-r/. $t/generated-sources/r/

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=melviro.allfmplayer
PROPS

# A self-signed certificate for the stand-in's HTTPS (stubs/), made once per build folder.
if [ ! -f "$1" ]; then
    mkdir -p "$(dirname "$1")"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$1" -storepass "$2" -keypass "$2"
fi
