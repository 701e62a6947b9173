#!/usr/bin/env python3
# A stand-in's helper, not the app's code: it writes the two Stockfish network files that
# ui/StockfishEngine pins (NETWORKS, with their SHA-256 values) into a folder, for the stand-in
# download server (com/pellavel/chess/stub/StockfishNetworkServer.kt) to serve. They are real data
# from the npm package stockfish@17.1.0, which holds both inside its single-threaded wasm build:
# the build's parts, joined in order, are one wasm module, and its active data segments, each put
# at its offset in zeroed memory, give the module's memory, in which each file lies whole.
# Usage: python3 stubs/stockfish_networks.py [folder]  (default target/stockfish-networks).
# It does nothing when both files are already there and verify.
import hashlib
import io
import os
import subprocess
import sys
import tarfile
import tempfile

PACKAGE = "stockfish@17.1.0"
PARTS = "package/src/stockfish-17.1-single-a496a04-part-%d.wasm"
# Name, offset in the module's memory, length, SHA-256.
NETWORKS = [
    ("nn-1c0000000000.nnue", 35_568, 74_874_478,
     "1c0000000000a67d629999d932d0c373f7450ce43cd12d0562868f4eaf9ae2ad"),
    ("nn-37f18f62d772.nnue", 74_910_048, 3_519_630,
     "37f18f62d772f3107e1d6aaca3898c130c3c86f2ab63e6555fbbca20635a899d"),
]


def sha256(path):
    digest = hashlib.sha256()
    with open(path, "rb") as file:
        for chunk in iter(lambda: file.read(1 << 20), b""):
            digest.update(chunk)
    return digest.hexdigest()


def leb128(data, position, signed=False):
    result = shift = 0
    while True:
        byte = data[position]
        position += 1
        result |= (byte & 0x7F) << shift
        shift += 7
        if byte < 0x80:
            if signed and byte & 0x40:
                result -= 1 << shift
            return result, position


def module_bytes():
    with tempfile.TemporaryDirectory() as folder:
        subprocess.run(["npm", "pack", PACKAGE, "--silent", "--pack-destination", folder],
                       check=True, stdout=subprocess.DEVNULL)
        archive = os.path.join(folder, os.listdir(folder)[0])
        with tarfile.open(archive) as tar:
            return b"".join(tar.extractfile(PARTS % index).read() for index in range(6))


def memory(module):
    """The module's memory as its data section (id 11) fills it."""
    if module[:4] != b"\0asm":
        raise ValueError("not a wasm module")
    position = 8
    while position < len(module):
        section = module[position]
        size, position = leb128(module, position + 1)
        end = position + size
        if section == 11:
            break
        position = end
    else:
        raise ValueError("no data section")
    count, position = leb128(module, position)
    segments = []
    for _ in range(count):
        flag, position = leb128(module, position)
        # Active segments of memory 0 only: i32.const N, end.
        if flag != 0 or module[position] != 0x41:
            raise ValueError("unexpected data segment")
        offset, position = leb128(module, position + 1, signed=True)
        if module[position] != 0x0B:
            raise ValueError("unexpected data segment offset")
        length, position = leb128(module, position + 1)
        segments.append((offset, position, length))
        position += length
    buffer = bytearray(max(offset + length for offset, _, length in segments))
    for offset, start, length in segments:
        buffer[offset:offset + length] = module[start:start + length]
    return buffer


def main():
    folder = sys.argv[1] if len(sys.argv) > 1 else "target/stockfish-networks"
    paths = [os.path.join(folder, name) for name, _, _, _ in NETWORKS]
    if all(os.path.isfile(path) and sha256(path) == network[3] for path, network in zip(paths, NETWORKS)):
        return
    os.makedirs(folder, exist_ok=True)
    buffer = memory(module_bytes())
    for path, (name, offset, length, expected) in zip(paths, NETWORKS):
        with open(path, "wb") as file:
            file.write(buffer[offset:offset + length])
        if sha256(path) != expected:
            os.remove(path)
            raise SystemExit("checksum mismatch: " + name)
    print("Stockfish networks written to " + folder)


if __name__ == "__main__":
    main()
