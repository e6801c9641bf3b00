#!/usr/bin/env python3
# Builds the app's shipped database from tools/words.txt and splits it into
# src/main/assets/db/db.db.001 ... db.db.008 (joined in that order they give the
# SQLite file back). Run from anywhere: python3 tools/make_db.py
#
# words.txt format (UTF-8; blank lines and lines starting with "#" are skipped):
#   english = chinese meaning          starts a word (stored upper-cased in eng)
#     pos: ot (en, en); ot (en)        indented: one part-of-speech group of
#                                      related Chinese words, each with its
#                                      English equivalents ("~" = the looked-up
#                                      word itself, stored as ""; no brackets =
#                                      no English words)
#
# Tables: eng(serial, word), other(serial, word = meaning, ed = encrypted JSON
# [[type serial, oten serial, ...], ...]), oten(serial, ot, en = encrypted JSON
# list of English words), type(serial, ps), empty study_plan and score;
# PRAGMA user_version = 8. Blobs are AES-128-ECB with PKCS#7 padding under the
# key of com.zalnotor.utils.EncryptionUtils.KEY, done by the openssl CLI.
import json
import os
import sqlite3
import subprocess

KEY = "ZhDictionaryKey1"  # must equal EncryptionUtils.KEY
PARTS = 8
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT_DIR = os.path.join(ROOT, "src", "main", "assets", "db")


def encrypt(text):
    return subprocess.run(["openssl", "enc", "-aes-128-ecb", "-K", KEY.encode("utf-8").hex(), "-nosalt"],
                          input=text.encode("utf-8"), stdout=subprocess.PIPE, check=True).stdout


def read_words(path):
    words = []
    with open(path, encoding="utf-8") as f:
        for line in f:
            if not line.strip() or line.lstrip().startswith("#"):
                continue
            if not line[0].isspace():
                en, meaning = line.split("=", 1)
                words.append((en.strip(), meaning.strip(), []))
                continue
            pos, items = line.split(":", 1)
            group = []
            for item in items.split(";"):
                ot, _, rest = item.strip().partition("(")
                ens = [e.strip() for e in rest.rstrip(")").split(",")] if rest else []
                group.append((ot.strip(), tuple("" if e == "~" else e for e in ens)))
            words[-1][2].append((pos.strip(), group))
    return words


def main():
    words = read_words(os.path.join(ROOT, "tools", "words.txt"))
    db_path = os.path.join(OUT_DIR, "db.db")
    os.makedirs(OUT_DIR, exist_ok=True)
    if os.path.exists(db_path):
        os.remove(db_path)
    db = sqlite3.connect(db_path)
    db.executescript("""
        CREATE TABLE eng(serial INTEGER PRIMARY KEY, word TEXT);
        CREATE TABLE other(serial INTEGER, word TEXT, ed BLOB);
        CREATE TABLE oten(serial INTEGER PRIMARY KEY, ot TEXT, en BLOB);
        CREATE TABLE type(serial INTEGER PRIMARY KEY, ps TEXT);
        CREATE TABLE study_plan(serial INTEGER, add_time INTEGER);
        CREATE TABLE score(serial INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, perform_time INTEGER, val INTEGER, type INTEGER);
        PRAGMA user_version = 8;
    """)
    types, otens = {}, {}
    for serial, (en, meaning, groups) in enumerate(words, 1):
        ed = []
        for pos, group in groups:
            if pos not in types:
                types[pos] = len(types) + 1
                db.execute("INSERT INTO type(serial, ps) VALUES (?, ?)", (types[pos], pos))
            ids = [types[pos]]
            for entry in group:
                if entry not in otens:
                    otens[entry] = len(otens) + 1
                    blob = encrypt(json.dumps(list(entry[1]), ensure_ascii=False)) if entry[1] else None
                    db.execute("INSERT INTO oten(serial, ot, en) VALUES (?, ?, ?)", (otens[entry], entry[0], blob))
                ids.append(otens[entry])
            ed.append(ids)
        db.execute("INSERT INTO eng(serial, word) VALUES (?, ?)", (serial, en.upper()))
        db.execute("INSERT INTO other(serial, word, ed) VALUES (?, ?, ?)",
                   (serial, meaning, encrypt(json.dumps(ed)) if ed else None))
    db.commit()
    db.execute("VACUUM")
    db.close()

    with open(db_path, "rb") as f:
        data = f.read()
    os.remove(db_path)
    base, extra = divmod(len(data), PARTS)
    start = 0
    for i in range(PARTS):
        end = start + base + (1 if i < extra else 0)
        with open(os.path.join(OUT_DIR, "db.db.%03d" % (i + 1)), "wb") as f:
            f.write(data[start:end])
        start = end
    print("%d words, %d bytes in %d parts" % (len(words), len(data), PARTS))


if __name__ == "__main__":
    main()
