#!/usr/bin/env bash
# Stand-in (stubs/) for the AKIS smart card that Demo reads its key from: makes a SoftHSM2 token
# labelled Akis in a folder of its own and imports the stand-in CA's signer key and chain into it.
# usage: stubs/softhsm-token.sh <token folder> <stand-in CA folder> <PIN> [SO-PIN]
# Then run Demo with SOFTHSM2_CONF=<token folder>/softhsm2.conf in its environment.
set -e
if [ $# -lt 3 ]; then sed -n 4p "$0" >&2; exit 2; fi
dir=$(mkdir -p "$1" && cd "$1" && pwd)
lib=${PKCS11_LIBRARY:-/usr/lib/softhsm/libsofthsm2.so}
rm -rf "$dir/tokens" && mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
printf 'name=Akis\nlibrary=%s\nslotListIndex=0\n' "$lib" > "$dir/pkcs11.cfg"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label Akis --pin "$3" --so-pin "${4:-$3$3}"
keytool -importkeystore -noprompt -srckeystore "$2/signer.p12" -srcstoretype PKCS12 -srcstorepass changeit \
  -destkeystore NONE -deststoretype PKCS11 -addprovider SunPKCS11 -providerarg "$dir/pkcs11.cfg" -deststorepass "$3"
echo "Token Akis ready; SOFTHSM2_CONF=$SOFTHSM2_CONF"
