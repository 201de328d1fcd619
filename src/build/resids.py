#!/usr/bin/env python3
"""资源编号工具（构建用）。
  resids.py public R.java RES_DIR OUT_DIR
      按手写的 R.java 为 RES_DIR 中存在的资源写 OUT_DIR/values/public.xml（布局中用到的 id 另在 ids.xml 声明）。
      aapt v1 要求 attr 为类型 0x01，所以编译时 anim 写成 0x04。
  resids.py swap APK R_SRC_DIR
      编译后把类型 0x01 与 0x04 对调：resources.arsc、各个二进制 XML 与生成的库 R.java。"""
import os, re, struct, sys, zipfile

COMPILE_SWAP = {0x01: 0x04}


def public(r_java, res_dir, out_dir):
    src = open(r_java, encoding='utf-8').read()
    ids_in_layouts = set()
    names = {}  # type -> set of names defined in res
    for root, _, files in os.walk(res_dir):
        folder = os.path.basename(root).split('-')[0]
        for f in files:
            text = open(os.path.join(root, f), 'rb').read().decode('utf-8', 'replace') if f.endswith('.xml') else ''
            ids_in_layouts.update(re.findall(r'"@\+?id/([A-Za-z0-9_]+)"', text))
            if folder == 'values':
                for tag, name in re.findall(r'<(\w+(?:-array)?)\s[^>]*?name="([^"]+)"', text):
                    tag = {'string-array': 'array', 'integer-array': 'array', 'item': None}.get(tag, tag)
                    if tag:
                        names.setdefault(tag, set()).add(name.replace('.', '_'))
            elif folder != 'values':
                names.setdefault(folder, set()).add(f.split('.')[0])
    names['id'] = ids_in_layouts
    lines, ids = [], []
    for rtype, body in re.findall(r'\n    public static final class (\w+) \{(.*?)\n    \}', src, re.S):
        for name, value in re.findall(r'int (\w+) = (\d+);', body):
            if name not in names.get(rtype, ()):
                continue
            value = int(value)
            t = (value >> 16) & 0xff
            value = (value & 0xff00ffff) | (COMPILE_SWAP.get(t, t) << 16)
            xml_name = name.replace('_', '.') if rtype == 'style' else name
            lines.append('    <public type="%s" name="%s" id="0x%08x" />' % (rtype, xml_name, value))
            if rtype == 'id':
                ids.append('    <item type="id" name="%s" />' % name)
    os.makedirs(os.path.join(out_dir, 'values'), exist_ok=True)
    for fname, body in (('public.xml', lines), ('ids.xml', ids)):
        with open(os.path.join(out_dir, 'values', fname), 'w', encoding='utf-8') as out:
            out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % '\n'.join(body))


def sw(x):
    if (x >> 16) in (0x7f01, 0x7f04):
        return x ^ (0x05 << 16)  # 0x01 <-> 0x04
    return x


REF_TYPES = (0x01, 0x02, 0x07, 0x08)


def swap_value(buf, off):
    """off 指向 Res_value（size u16, res0 u8, dataType u8, data u32）"""
    if buf[off + 3] in REF_TYPES:
        struct.pack_into('<I', buf, off + 4, sw(struct.unpack_from('<I', buf, off + 4)[0]))


def swap_u32(buf, off):
    struct.pack_into('<I', buf, off, sw(struct.unpack_from('<I', buf, off)[0]))


def swap_arsc(buf):
    _, header_size, _ = struct.unpack_from('<HHI', buf, 0)
    pos = header_size
    while pos < len(buf):
        ctype, chs, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200:
            swap_package(buf, pos, chs, csize)
        pos += csize


def swap_package(buf, pkg, header_size, size):
    type_strings = struct.unpack_from('<I', buf, pkg + 268)[0]
    pool = pkg + type_strings
    offsets = pool + struct.unpack_from('<H', buf, pool + 2)[0]
    a, b = struct.unpack_from('<I', buf, offsets)[0], struct.unpack_from('<I', buf, offsets + 12)[0]
    struct.pack_into('<I', buf, offsets, b)
    struct.pack_into('<I', buf, offsets + 12, a)
    pos = pkg + header_size
    while pos < pkg + size:
        ctype, chs, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype in (0x0201, 0x0202) and buf[pos + 8] in (0x01, 0x04):
            buf[pos + 8] ^= 0x05
        if ctype == 0x0201:
            count, entries_start = struct.unpack_from('<II', buf, pos + 12)
            for i in range(count):
                off = struct.unpack_from('<I', buf, pos + chs + 4 * i)[0]
                if off == 0xffffffff:
                    continue
                e = pos + entries_start + off
                esize, flags = struct.unpack_from('<HH', buf, e)
                if flags & 0x0001:
                    swap_u32(buf, e + 8)
                    n = struct.unpack_from('<I', buf, e + 12)[0]
                    for k in range(n):
                        m = e + esize + 12 * k
                        swap_u32(buf, m)
                        swap_value(buf, m + 4)
                else:
                    swap_value(buf, e + esize)
        pos += csize


def swap_xml(buf):
    _, header_size, _ = struct.unpack_from('<HHI', buf, 0)
    pos = header_size
    while pos < len(buf):
        ctype, chs, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0180:
            for off in range(pos + chs, pos + csize, 4):
                swap_u32(buf, off)
        elif ctype == 0x0102:
            ext = pos + chs
            start, asize, count = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(count):
                swap_value(buf, ext + start + asize * i + 12)
        pos += csize


def swap(apk, r_dir):
    with zipfile.ZipFile(apk) as z:
        items = [(info, z.read(info)) for info in z.infolist()]
    with zipfile.ZipFile(apk + '.tmp', 'w') as z:
        for info, data in items:
            buf = bytearray(data)
            if info.filename == 'resources.arsc':
                swap_arsc(buf)
            elif info.filename.endswith('.xml') and buf[:2] == b'\x03\x00':
                swap_xml(buf)
            z.writestr(info, bytes(buf))
    os.replace(apk + '.tmp', apk)
    for root, _, files in os.walk(r_dir):
        for f in files:
            path = os.path.join(root, f)
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'0x7f0([14])', lambda m: '0x7f0' + ('4' if m.group(1) == '1' else '1'), text)
            open(path, 'w', encoding='utf-8').write(text)


if __name__ == '__main__':
    if sys.argv[1] == 'public':
        public(*sys.argv[2:5])
    else:
        swap(*sys.argv[2:4])
