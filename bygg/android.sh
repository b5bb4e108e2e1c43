#!/usr/bin/env bash
# Byggesteg som Gradle ellers gjør, kjørt av Maven (exec-maven-plugin) i generate-sources:
# pakker ut AAR-enes klasser, bygger ressurstabellen og R-klassene med Debians aapt, sjekker at
# den gitte R.java har de samme id-ene, og skriver oppsettet Robolectric leser.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
RAMME=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

hoved=$(tr ':' '\n' < $T/aar-hoved.txt)
res=()
pakker=()
n=0
for aar in $(tr ':' '\n' < $T/aar-test.txt | sort -u); do
  n=$((n + 1))
  d=$T/aar/$n
  unzip -q -o "$aar" -d "$d"
  # Klassene til test-AAR-er legges bare i testklassene.
  if grep -qxF "$aar" <<< "$hoved"; then ut=$T/classes; else ut=$T/test-classes; fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $ut
  done
  pakke=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # androidx.window har attributtformater som aapt v1 avviser.
  [ -n "$pakke" ] && [ "$pakke" != androidx.window ] || continue
  pakker+=("$pakke")
  [ -d "$d/res" ] || continue
  # framework-res.apk er API 29: mapper for API 30 og nyere tas ut, og aapt2-syntaks skrives om.
  find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's#<attr name="android:lStar"/>##g' {} +
  res+=(-S "$d/res")
done

# Manifestet kompileres mot API 29, som ikke kjenner dataExtractionRules (API 31).
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $RAMME -F $T/resources.ap_ -J $T/generated-sources/r \
  --extra-packages "$(printf '%s\n' "${pakker[@]}" | sort -u | grep -vx com.elvador.befaring | paste -sd:)"

# Appens R er den gitte src/main/java/.../R.java: hver id der må stå likt i aapts R.
generert=$T/generated-sources/r/com/elvador/befaring/R.java
python3 - src/main/java/com/elvador/befaring/R.java $generert <<'PY'
import re, sys
def ider(fil):
    ut, klasse = {}, None
    for linje in open(fil, encoding='utf-8'):
        m = re.search(r'class (\w+)', linje)
        if m: klasse = m.group(1)
        for navn, verdi in re.findall(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', linje):
            ut[klasse + '.' + navn] = int(verdi, 16)
    return ut
gitt, laget = ider(sys.argv[1]), ider(sys.argv[2])
feil = [k for k, v in gitt.items() if laget.get(k) != v]
if feil:
    sys.exit('R.java stemmer ikke med ressursene: ' + ', '.join(feil))
PY
rm $generert

abs=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$abs/$T/AndroidManifest.xml
android_resource_apk=$abs/$T/resources.ap_
android_custom_package=com.elvador.befaring
EOF
