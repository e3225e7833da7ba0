#!/usr/bin/env python3
"""Writes a plain placeholder PNG: one solid filled circle of the given colour.
Usage: placeholder.py OUT.png SIZE RRGGBB"""
import struct, sys, zlib

out, size, colour = sys.argv[1], int(sys.argv[2]), sys.argv[3]
r, g, b = (int(colour[i:i + 2], 16) for i in (0, 2, 4))
c = (size - 1) / 2
rows = b''
for y in range(size):
    rows += b'\0' + b''.join(bytes((r, g, b, 255 if (x - c) ** 2 + (y - c) ** 2 <= c * c else 0)) for x in range(size))
chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
png = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0)) \
    + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')
open(out, 'wb').write(png)
