#!/usr/bin/env python3
# Build step: runs Debian's aapt on the manifest and res/, then fixes its ids. aapt always numbers 'attr' as type 1, so the app's types land one id above the ones
# the tracked R.java gives. This drops the empty attr type from the package aapt wrote and moves
# every app type id (and each reference to one, in resources.arsc and the binary manifest) down by one.
import os, struct, subprocess, sys, zipfile

APP = 0x7f


def lower(ref):
    if ref >> 24 == APP and (ref >> 16) & 0xff > 1:
        return ref - 0x10000
    return ref


def fix_value(buf, at):
    # Res_value: size u16, res0 u8, dataType u8, data u32; types 1 and 2 are references.
    if buf[at + 3] in (1, 2):
        struct.pack_into('<I', buf, at + 4, lower(struct.unpack_from('<I', buf, at + 4)[0]))


def rebuild_pool(pool):
    header_size = struct.unpack_from('<H', pool, 2)[0]
    count, _, flags, strings_start = struct.unpack_from('<IIII', pool, 8)
    offsets = struct.unpack_from('<%dI' % count, pool, header_size)
    names = []
    for off in offsets:
        at = strings_start + off
        if flags & 0x100:
            length = pool[at + 1]
            names.append(bytes(pool[at + 2:at + 2 + length]).decode())
        else:
            length = struct.unpack_from('<H', pool, at)[0]
            names.append(bytes(pool[at + 2:at + 2 + 2 * length]).decode('utf-16-le'))
    names = names[1:] if names and names[0] == 'attr' else names
    data = b''.join(bytes([len(n), len(n)]) + n.encode() + b'\0' for n in names)
    data += b'\0' * (-len(data) % 4)
    start = 28 + 4 * len(names)
    offs, pos = [], 0
    for n in names:
        offs.append(pos)
        pos += len(n) + 3
    return struct.pack('<HHIIIIII', 1, 28, start + len(data), len(names), 0, 0x100, start, 0) + \
        struct.pack('<%dI' % len(names), *offs) + data


def fix_type(chunk):
    chunk[8] -= 1
    if struct.unpack_from('<H', chunk, 0)[0] != 0x0201:
        return
    header_size = struct.unpack_from('<H', chunk, 2)[0]
    count, entries_start = struct.unpack_from('<II', chunk, 12)
    for i in range(count):
        off = struct.unpack_from('<I', chunk, header_size + 4 * i)[0]
        if off == 0xffffffff:
            continue
        at = entries_start + off
        size, flags = struct.unpack_from('<HH', chunk, at)
        if flags & 1:
            struct.pack_into('<I', chunk, at + 8, lower(struct.unpack_from('<I', chunk, at + 8)[0]))
            items = struct.unpack_from('<I', chunk, at + 12)[0]
            for k in range(items):
                item = at + size + 12 * k
                struct.pack_into('<I', chunk, item, lower(struct.unpack_from('<I', chunk, item)[0]))
                fix_value(chunk, item + 4)
        else:
            fix_value(chunk, at + size)


def fix_arsc(arsc):
    out = bytearray(arsc[:12])
    pos = 12
    while pos < len(arsc):
        kind, header_size, size = struct.unpack_from('<HHI', arsc, pos)
        chunk = bytearray(arsc[pos:pos + size])
        if kind == 0x0200:
            type_off, key_off = struct.unpack_from('<I', chunk, 268)[0], struct.unpack_from('<I', chunk, 276)[0]
            pkg = bytearray(chunk[:header_size])
            types = rebuild_pool(chunk[type_off:key_off])
            body = bytearray(types + chunk[key_off:key_off + struct.unpack_from('<I', chunk, key_off + 4)[0]])
            at = key_off + struct.unpack_from('<I', chunk, key_off + 4)[0]
            while at < len(chunk):
                sub_size = struct.unpack_from('<I', chunk, at + 4)[0]
                sub = bytearray(chunk[at:at + sub_size])
                if sub[8] != 1:
                    fix_type(sub)
                    body += sub
                at += sub_size
            struct.pack_into('<I', pkg, 276, header_size + len(types))
            struct.pack_into('<I', pkg, 272, max(0, struct.unpack_from('<I', pkg, 272)[0] - 1))
            chunk = pkg + body
            struct.pack_into('<I', chunk, 4, len(chunk))
        out += chunk
        pos += size
    struct.pack_into('<I', out, 4, len(out))
    return bytes(out)


def fix_manifest(xml):
    xml = bytearray(xml)
    pos = struct.unpack_from('<H', xml, 2)[0]
    while pos < len(xml):
        kind, header_size, size = struct.unpack_from('<HHI', xml, pos)
        if kind == 0x0102:
            attr_start, attr_size, attr_count = struct.unpack_from('<HHH', xml, pos + header_size + 8)
            for i in range(attr_count):
                fix_value(xml, pos + header_size + attr_start + i * attr_size + 12)
        pos += size
    return bytes(xml)


def main(basedir, framework, path):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    subprocess.run(['aapt', 'package', '-f', '-M', basedir + '/src/main/AndroidManifest.xml', '-S', basedir + '/src/main/res',
                    '-I', framework, '-F', path], check=True)
    with zipfile.ZipFile(path) as source:
        entries = [(info, source.read(info)) for info in source.infolist()]
    with zipfile.ZipFile(path, 'w') as target:
        for info, data in entries:
            if info.filename == 'resources.arsc':
                target.writestr(info.filename, fix_arsc(data), zipfile.ZIP_STORED)
            elif info.filename == 'AndroidManifest.xml':
                target.writestr(info.filename, fix_manifest(data), zipfile.ZIP_DEFLATED)
            else:
                target.writestr(info, data)


if __name__ == '__main__':
    main(*sys.argv[1:4])
