#!/usr/bin/env python3
"""Finds the first-commit files that do not compile yet and writes them into pom.xml's <excludes>.

Compiles src/main/java (plus stubs/ and the generated R) with javac and no source path, drops every
file that javac reports an error in, and repeats until the rest compiles; so no kept file refers to a
dropped one. Run after `mvn generate-sources` (it needs target/classes and the generated R):
    python3 build/excludes.py [--dry]
"""
import os, re, subprocess, sys

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
subprocess.run(["mvn", "-B", "-q", "dependency:build-classpath", "-Dmdep.outputFile=target/cp.txt",
                "-Dmdep.includeScope=compile"], check=True, stdout=subprocess.DEVNULL)
cp = open("target/cp.txt").read().strip() + ":target/classes"

def java_files(root):
    out = []
    for d, _, fs in os.walk(root):
        out += [os.path.join(d, f) for f in fs if f.endswith(".java")]
    return sorted(out)

fixed = java_files("target/generated-sources/r")
todo = java_files("src/main/java") + java_files("stubs")
dropped = set()
while True:
    files = [f for f in todo if f not in dropped]
    open("target/excludes-args.txt", "w").write("\n".join(fixed + files))
    r = subprocess.run(["javac", "-proc:none", "-nowarn", "-encoding", "UTF-8", "-Xmaxerrs", "100000",
                        "-d", "target/excludes-out", "-cp", cp, "@target/excludes-args.txt"],
                       capture_output=True, text=True)
    bad = set(re.findall(r"^(\S+\.java):\d+: error", r.stderr, re.M))
    bad = {os.path.relpath(b) for b in bad}
    if r.returncode == 0:
        break
    new = {b for b in bad if b.startswith(("src/main/java/", "stubs/"))} - dropped
    if not new:
        sys.exit("errors outside src/main/java and stubs:\n" + r.stderr[-4000:])
    dropped |= new
    print(f"dropped {len(new)} (total {len(dropped)})", file=sys.stderr)

lines = "".join(f"            <exclude>{f.split('/', 3)[3] if f.startswith('src/') else f.split('/', 1)[1]}</exclude>\n" for f in sorted(dropped))
print(f"{len(todo) - len(dropped)} of {len(todo)} files compile", file=sys.stderr)
if "--dry" not in sys.argv:
    pom = open("pom.xml").read()
    pom = re.sub(r"(<excludes>\n\s*<!--[^\n]*-->\n).*?(\s*</excludes>)", lambda m: m.group(1) + lines.rstrip("\n") + m.group(2), pom, flags=re.S)
    open("pom.xml", "w").write(pom)
