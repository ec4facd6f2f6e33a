#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the resources with Debian's aapt (Maven's
# generate-sources phase runs it). The ids of the two committed R.java files are pinned by a
# generated public.xml, so aapt gives them the values those files hold.
set -euo pipefail
T=target G=target/gen FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $G && mkdir -p $T/classes $G/res/values $G/java $T/test-classes/com/android/tools
res=() pkgs=()
for f in $T/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S $d/res)
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ -s $d/R.txt ] && [ "$p" != androidx.recyclerview ] && pkgs+=($p)
done
aapt_run() {
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -S src/main/res "$@" "${res[@]}"
}
# First pass: which resource types there are; those the R.java files leave out go after theirs.
aapt_run -P $G/all.xml
pins=$(awk '/static final class/ { t = $5 } t != "styleable" && /static int [A-Za-z_]+ = [0-9]+;/ {
    n = $4; if (t == "style") gsub(/_/, ".", n); sub(/;/, "", $6)
    printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, $6
    if (t == "id") printf "<item type=\"id\" name=\"%s\"/>\n", n }' \
  src/main/java/com/example/scanpack/R.java src/main/java/androidx/recyclerview/R.java)
extra=$(awk -v pinned="$(grep -o 'type="[a-z]*"' <<< "$pins" | sort -u)" -F'"' '
  /<public / && !seen[$2]++ && index(pinned, "type=\"" $2 "\"") == 0 {
    printf "<public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>\n", $2, $4, 17 + k++ }' $G/all.xml)
printf '<resources>\n%s\n%s\n</resources>\n' "$pins" "$extra" > $G/res/values/public.xml
aapt_run -S $G/res -m -J $G/java -F $T/res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $G/java/com/example/scanpack/R.java
javac -encoding UTF-8 -nowarn -d $T/classes $(find $G/java -name R.java)
echo "android_resource_apk=$PWD/$T/res.apk" > $T/test-classes/com/android/tools/test_config.properties
