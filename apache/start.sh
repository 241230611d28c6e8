#!/usr/bin/env bash
# Run as root: sets the host going, Apache httpd with mod_jk's status worker at
# http://localhost/jkmanager (user me, password xx), from the configured state.
set -e
here=$(cd "$(dirname "$0")" && pwd)
if ! dpkg -s apache2 libapache2-mod-jk >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y apache2 libapache2-mod-jk
fi
cp "$here/workers.properties" /etc/libapache2-mod-jk/workers.properties
cp "$here/jk.conf" /etc/apache2/mods-available/jk.conf
htpasswd -cb /etc/apache2/jkmanager.passwd me xx
a2enmod -q jk
apache2ctl restart
