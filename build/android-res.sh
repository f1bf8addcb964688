#!/usr/bin/env bash
# Explode the AARs that maven-dependency-plugin copied to target/aar-files, compile the app's
# res/ together with the AARs' res/ with aapt (aapt1), keep the libraries' R.java as sources,
# check that aapt placed the app's resources at the ids of the hand-written R.java, and point
# Robolectric at the resource apk.
# usage: android-res.sh <basedir> <builddir> <framework-res.apk>
set -euo pipefail
export LC_ALL=C
base=$1; out=$2; framework=$3
aarfiles=$out/aar-files
aars=$out/aar
gen=$out/generated-sources/aapt
work=$out/aapt
apk=$out/resources.ap_
manifest=$base/src/main/AndroidManifest.xml
appres=$base/src/main/res
apppkg=com.syrafen.jml22

mkdir -p "$aars" "$work"

# 1. explode each AAR once into target/aar/<artifactId>-<version>/
for f in "$aarfiles"/*.aar; do
  d=$aars/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && jar xf "$f")
    # the AARs' res were written for aapt2; rewrite the two aapt2-only forms seen for aapt1:
    #   <id name="x"/>                              -> <item type="id" name="x"/>
    #   <attr format="dimension" name="android:x"/> -> <attr name="android:x"/> (no re-declaring framework attrs)
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -E -i \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    fi
  fi
done

# 2. framework-res.apk is API 29; androidx.core >= 1.7 uses android:attr/lStar (API 31). A stub
#    "android" package holding just that attribute at its real id 0x01010647 is given to aapt as a
#    second -I, so core's R.styleable.ColorStateListItem_android_lStar exists and is right on SDK 35.
stub=$work/platform-attrs
if [ ! -f "$stub/platform-attrs.apk" ]; then
  mkdir -p "$stub/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$stub/AndroidManifest.xml"
  cat > "$stub/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub/platform-attrs.apk"
fi

# 3. res dirs and manifest packages of the AARs that have resources (non-empty R.txt)
resargs=()
pkgs=()
for d in "$aars"/*/; do
  d=${d%/}
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs+=("$pkg")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resargs+=(-S "$d/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

# 4. aapt: the app's res first (it wins), then the libraries' as auto-added overlays
rm -rf "$work/R" && mkdir -p "$work/R"
aapt package -f -m --auto-add-overlay \
  -M "$manifest" \
  -I "$framework" -I "$stub/platform-attrs.apk" \
  -S "$appres" "${resargs[@]}" \
  --extra-packages "$extra" \
  -J "$work/R" \
  -F "$apk" \
  2> >(grep -v '^ResourceType W .*\(0x01010647\|entry count inconsistent\)' >&2)

# 5. keep the libraries' R classes as sources; the app's own R.java is hand-written
rm -rf "$gen" && mkdir -p "$gen"
(cd "$work/R" && find . -name R.java ! -path "./${apppkg//.//}/R.java" -exec cp --parents {} "$gen" \;)

# 6. each resource that res/values/public.xml pins must be where the hand-written R.java has it
#    (the R.java entries that no code, layout or manifest uses are not written, so not checked)
handR=$base/src/main/java/${apppkg//.//}/R.java
aaptR=$work/R/${apppkg//.//}/R.java
norm() { # class.field=value lines of an R.java
  awk 'function hex(s,  i,n) { n=0; s=tolower(substr(s,3)); for (i=1;i<=length(s);i++) n=n*16+index("0123456789abcdef",substr(s,i,1))-1; return n }
       /static final class|static class/ { for (i=1;i<=NF;i++) if ($i=="class") cls=$(i+1) }
       /static (final )?int [A-Za-z_0-9]+ *= *(0x[0-9a-fA-F]+|[0-9]+)/ {
         match($0, /int [A-Za-z_0-9]+ *= *(0x[0-9a-fA-F]+|[0-9]+)/); s=substr($0, RSTART+4, RLENGTH-4)
         split(s, kv, / *= */); v=kv[2]; if (v ~ /^0x/) v=hex(v); printf "%s.%s=%d\n", cls, kv[1], v }' "$1" | sort
}
pinned() { sed -n 's/.*<public type="\([^"]*\)" name="\([^"]*\)".*/\1.\2/p' "$appres/values/public.xml" | tr . _ | sed 's/_/./'; }
wanted=$(norm "$handR" | awk -F= 'NR==FNR { p[$0]; next } ($1 in p)' <(pinned) -)
if [ "$(echo "$wanted" | grep -c .)" -ne "$(pinned | grep -c .)" ]; then
  echo "android-res.sh: res/values/public.xml pins a resource that $handR does not list" >&2
  exit 1
fi
missing=$(comm -23 <(echo "$wanted") <(norm "$aaptR"))
if [ -n "$missing" ]; then
  echo "android-res.sh: aapt did not place these resources at the ids of $handR:" >&2
  echo "$missing" | while read -r l; do
    echo "  wanted $l, aapt: $(norm "$aaptR" | grep "^${l%%=*}=" || echo 'no such resource')" >&2
  done
  exit 1
fi

# 7. tell Robolectric where the resource apk and the manifest are
cfg=$out/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_resource_apk=$apk
android_merged_manifest=$manifest
android_custom_package=$apppkg
EOF
echo "android-res.sh: $apk with ${#pkgs[@]} library R classes"
