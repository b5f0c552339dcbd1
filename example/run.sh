#!/usr/bin/env bash
# Host example: does the runtime's part for one or more add-on calls.
# Usage: example/run.sh TABFILE NAME INPUT.xml [NAME INPUT.xml ...]   (build first: mvn -B verify)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$here")
[ $# -ge 3 ] || { echo "usage: $0 TABFILE NAME INPUT.xml [NAME INPUT.xml ...]" >&2; exit 2; }
[ -f "$top/target/addon.jar" ] || { echo "build first: mvn -B verify" >&2; exit 1; }
args=("$(realpath "$1")"); shift
while [ $# -ge 2 ]; do args+=("$1" "$(realpath "$2")"); shift 2; done
work="$here/work"
mkdir -p "$work/classes" "$work/bridge/server/bin" "$work/instances/xslt/lib"
cp="$top/target/addon.jar:$top/target/lib/*"
javac -nowarn -d "$work/classes" -cp "$cp" $(find "$here/src" -name '*.java')
# The XSLT archive the sample tabfile names, as the deployment would hold it.
(cd "$here/xslt" && jar cfM "$work/instances/xslt/lib/example-xslt.zip" .)
cd "$work"
exec java -Djava.library.path="$top/target/native" -Djava.security.manager=allow \
  -DBRIDGESERVER_BIN="$work/bridge/server/bin" -DINSTANCES_HOME="$work/instances" \
  -cp "$work/classes:$cp" example.Host "${args[@]}"
