"""Rewrites a library's res/ in place into what Debian's aapt v1 (Android 10) accepts.

Each rule answers one aapt error that newer AndroidX and Material resources give:
aapt2-only syntax (<id>, <macro>, fraction dimens, @id before @+id) and attributes that
API 29's framework does not know (android:lStar).
"""
import os
import re
import sys

res = sys.argv[1]
files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]

macros = {}
for path in files:
    if os.path.basename(os.path.dirname(path)).startswith('values'):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding='utf-8').read()):
            macros[name] = value

for path in files:
    text = open(path, encoding='utf-8').read()
    new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], new)
    if os.path.basename(os.path.dirname(path)).startswith('values'):
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
        new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                     r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
        new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    else:
        new = new.replace('"@id/', '"@+id/')
        new = re.sub(r'\s+android:lStar="[^"]*"', '', new)
    if new != text:
        open(path, 'w', encoding='utf-8').write(new)
