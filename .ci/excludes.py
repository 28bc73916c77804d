#!/usr/bin/env python3
"""Finds which mod files compile against the stand-in host; rewrites pom.xml's exclude list and the README's lists.

Compiles stubs/ with every mod file not yet left out, leaves out each mod file javac reports an error
in, and repeats until what is left compiles (a file that needs a left-out one drops out next round).
  python3 .ci/excludes.py           rewrite the list in pom.xml
  python3 .ci/excludes.py --check   only print the errors of a compile of everything (nothing written)
"""
import os, re, subprocess, sys, tempfile

TOP = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MOD, STUBS = os.path.join(TOP, "src/main/java"), os.path.join(TOP, "stubs/src/main/java")
POM = os.path.join(TOP, "pom.xml")


def sources(root):
    return sorted(os.path.join(d, f) for d, _, fs in os.walk(root) for f in fs if f.endswith(".java"))


def classpath():
    out = os.path.join(tempfile.gettempdir(), "fantasyweapons-cp.txt")
    subprocess.run(["mvn", "-q", "-B", "-f", POM, "dependency:build-classpath", f"-Dmdep.outputFile={out}"],
                   check=True, stdout=subprocess.DEVNULL)
    return open(out).read().strip()


def compile_errors(files, cp):
    with tempfile.TemporaryDirectory() as out:
        args = os.path.join(out, "args")
        with open(args, "w") as f:
            f.write("\n".join('"%s"' % s for s in files))
        r = subprocess.run(["javac", "-nowarn", "-proc:none", "-encoding", "UTF-8", "-Xmaxerrs", "100000",
                            "-sourcepath", os.path.join(out, "none"), "-cp", cp, "-d", out, "@" + args],
                           capture_output=True, text=True)
    errs, lines = {}, r.stderr.splitlines()
    for i, line in enumerate(lines):
        m = re.match(r"^(/.*?\.java):(\d+): error: (.*)$", line)
        if not m:
            continue
        symbol = next((l.strip() for l in lines[i + 1:i + 5] if l.strip().startswith("symbol:")), "")
        errs.setdefault(m.group(1), []).append(m.group(3) + (" (" + symbol + ")" if symbol else ""))
    return errs, r.stderr


def main():
    cp = classpath()
    stubs, mod = sources(STUBS), sources(MOD)
    if "--check" in sys.argv:
        sys.stdout.write(compile_errors(stubs + mod, cp)[1])
        return 0
    out, why = set(), {}
    while True:
        errs, text = compile_errors(stubs + [m for m in mod if m not in out], cp)
        if any(f.startswith(STUBS) for f in errs):
            sys.stdout.write(text)
            print("the stand-in itself has errors: fix them first", file=sys.stderr)
            return 1
        bad = {f for f in errs if f.startswith(MOD)}
        if not bad:
            break
        for f in bad:
            why[f] = errs[f][0]
        out |= bad
        print(f"left out {len(out)} of {len(mod)}", file=sys.stderr)
    rel = sorted(os.path.relpath(f, MOD) for f in out)
    pom = open(POM).read()
    block = "".join(f"            <exclude>{r}</exclude>\n" for r in rel)
    pom = re.sub(r"(<!-- EXCLUDES BEGIN -->\n).*?(\s*<!-- EXCLUDES END -->)", lambda m: m.group(1) + block + m.group(2).lstrip("\n"),
                 pom, flags=re.S)
    open(POM, "w").write(pom)
    readme = os.path.join(TOP, "README.md")
    packages = {}
    for f in stubs:
        rel_stub = os.path.relpath(f, STUBS)[:-5].split(os.sep)
        packages.setdefault(".".join(rel_stub[:-1]), []).append(rel_stub[-1])
    standins = "".join(f"- `{p}`: {', '.join(sorted(c))}\n" for p, c in sorted(packages.items()))
    lines = "".join(f"- `{r}`: {why[os.path.join(MOD, r)].replace('`', '')}\n" for r in rel)
    text = re.sub(r"(<!-- STAND-INS BEGIN -->\n).*?(<!-- STAND-INS END -->)", lambda m: m.group(1) + standins + m.group(2),
                  open(readme).read(), flags=re.S)
    text = re.sub(r"(<!-- LEFT-OUT BEGIN -->\n).*?(<!-- LEFT-OUT END -->)", lambda m: m.group(1) + lines + m.group(2), text, flags=re.S)
    open(readme, "w").write(text)
    print(f"{len(mod) - len(out)} of {len(mod)} mod files compile; {len(out)} left out")
    return 0


if __name__ == "__main__":
    sys.exit(main())
