#!/usr/bin/env python3
"""Writes src/main/res/values/ids.xml and public.xml so that aapt keeps the ids R.java records.

ids.xml defines each id of R.java that the code or a layout uses (aapt pins only ids defined in values);
public.xml pins every resource that res defines and R.java names to R.java's number.
Run from the project's root: python3 tools/pin_ids.py
"""
import glob, os, re

ROOT = 'src/main'
RJAVA = ROOT + '/java/com/velnebex/guidemaster/R.java'
RES = ROOT + '/res'

recorded, cls = {}, None
for line in open(RJAVA):
    m = re.match(r'\s*public static final class (\w+) \{', line)
    if m:
        cls = m.group(1)
        continue
    m = re.match(r'\s*public static final int (\w+)\s*=\s*(\w+);', line)
    if m:
        recorded.setdefault(cls, {})[m.group(1)] = int(m.group(2), 0)
# R.java has no raw class; AppSyncNotice plays the ringtone by this number (raw, type 0x05)
recorded.setdefault('raw', {})['ringtone'] = 0x7f050001

used_ids = set()
for path in glob.glob(ROOT + '/java/**/*.java', recursive=True) + glob.glob('stubs/**/*.java', recursive=True):
    if path != RJAVA:
        used_ids.update(re.findall(r'R\.id\.(\w+)', open(path, encoding='utf-8').read()))
for path in glob.glob(RES + '/**/*.xml', recursive=True):
    used_ids.update(re.findall(r'@\+?id/(\w+)', open(path, encoding='utf-8').read()))
ids = sorted(n for n in used_ids if n in recorded.get('id', {}))
with open(RES + '/values/ids.xml', 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    f.writelines('    <item type="id" name="%s"/>\n' % n for n in ids)
    f.write('</resources>\n')

defined = {'id': set(ids)}
TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'bool': 'bool', 'integer': 'integer',
        'array': 'array', 'string-array': 'array', 'integer-array': 'array', 'style': 'style',
        'attr': 'attr', 'drawable': 'drawable', 'plurals': 'plurals'}
for path in glob.glob(RES + '/values*/*.xml'):
    if os.path.basename(path) in ('public.xml', 'ids.xml'):
        continue
    text = open(path, encoding='utf-8').read()
    for tag, name in re.findall(r'<([\w-]+)\s[^>]*?name="([\w.]+)"', text):
        if tag in TAGS:
            defined.setdefault(TAGS[tag], set()).add(name)
        elif tag == 'item':
            m = re.search(r'<item\s[^>]*name="%s"[^>]*type="(\w+)"|<item\s[^>]*type="(\w+)"[^>]*name="%s"' % (name, name), text)
            if m:
                defined.setdefault(m.group(1) or m.group(2), set()).add(name)
for path in glob.glob(RES + '/*/*'):
    folder = os.path.basename(os.path.dirname(path)).split('-')[0]
    if folder != 'values':
        defined.setdefault(folder, set()).add(os.path.basename(path).split('.')[0])

with open(RES + '/values/public.xml', 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind in sorted(defined):
        for name in sorted(defined[kind]):
            value = recorded.get(kind, {}).get(name)
            if value is not None:
                f.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, value))
    f.write('</resources>\n')
