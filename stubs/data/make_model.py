#!/usr/bin/env python3
"""Writes files/model.l3d, the sample 3D model of the replacement server's data: a textured cube.

The model format is what com.pelvalia.model3d.Model3DLoader reads: one ZIP archive with a
Wavefront OBJ file, its MTL file and the texture picture that map_Kd names.
Run from this folder: python3 make_model.py
"""
import struct
import zipfile
import zlib

OBJ = """# textured cube, 1 unit wide, centred on the origin
mtllib cube.mtl
v -0.5 -0.5 -0.5
v 0.5 -0.5 -0.5
v 0.5 0.5 -0.5
v -0.5 0.5 -0.5
v -0.5 -0.5 0.5
v 0.5 -0.5 0.5
v 0.5 0.5 0.5
v -0.5 0.5 0.5
vt 0 0
vt 1 0
vt 1 1
vt 0 1
vn 0 0 -1
vn 0 0 1
vn 0 -1 0
vn 0 1 0
vn -1 0 0
vn 1 0 0
usemtl checker
f 1/1/1 4/2/1 3/3/1 2/4/1
f 5/1/2 6/2/2 7/3/2 8/4/2
f 1/1/3 2/2/3 6/3/3 5/4/3
f 4/1/4 8/2/4 7/3/4 3/4/4
f 1/1/5 5/2/5 8/3/5 4/4/5
f 2/1/6 3/2/6 7/3/6 6/4/6
"""

MTL = """newmtl checker
Ka 0.2 0.2 0.2
Kd 1.0 1.0 1.0
Ks 0.1 0.1 0.1
Ns 10
d 1.0
illum 2
map_Kd checker.png
"""


def png(width, height, pixel):
    """An RGB PNG whose pixel(x, y) gives (r, g, b)."""
    rows = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9))
            + chunk(b"IEND", b""))


def checker(x, y):
    return (230, 60, 40) if (x // 4 + y // 4) % 2 else (250, 250, 250)


def main():
    with zipfile.ZipFile("files/model.l3d", "w", zipfile.ZIP_DEFLATED) as archive:
        for name, data in (("cube.obj", OBJ.encode()), ("cube.mtl", MTL.encode()),
                           ("checker.png", png(16, 16, checker))):
            info = zipfile.ZipInfo(name, date_time=(2020, 1, 1, 0, 0, 0))
            info.compress_type = zipfile.ZIP_DEFLATED
            archive.writestr(info, data)


if __name__ == "__main__":
    main()
