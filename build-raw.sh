#!/bin/sh
# Copies the raw files that Debian's packages supply into an extra aapt resource folder:
# debootstrap and its scripts (package debootstrap) and this machine's busybox (busybox-static),
# named res/raw/<ARCH without '-'>_busybox as installFiles looks for it in the APK.
set -e
out="$1"
mkdir -p "$out"
cp /usr/sbin/debootstrap "$out/debootstrap"
cp /usr/share/debootstrap/functions "$out/functions"
cp /usr/share/debootstrap/scripts/sid "$out/sid"
cp /usr/share/debootstrap/scripts/debian-common "$out/debian_common"
cp /usr/share/debootstrap/scripts/gutsy "$out/gutsy"
case "$(uname -m)" in
	x86_64|i?86) arch=x86 ;;
	*) arch=armeabiv7a ;;
esac
cp /bin/busybox "$out/${arch}_busybox"
