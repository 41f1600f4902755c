#!/usr/bin/env bash
# Stand-in for a welrelia installation's database: installs MariaDB when it is missing, starts it, makes the
# database and user of conf/database.properties and loads schema.sql (once, when its tables are missing).
set -euo pipefail
cd "$(dirname "$0")"

prop() { sed -n "s/^$1=//p" conf/database.properties; }
url=$(prop url); user=$(prop user); password=$(prop password); db=${url##*/}

if ! command -v mariadbd >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	(mariadbd-safe >/dev/null 2>&1 &)
	for _ in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi

mariadb -e "CREATE DATABASE IF NOT EXISTS \`$db\`;
	CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
	GRANT ALL ON \`$db\`.* TO '$user'@'localhost';"

if [ -z "$(mariadb -N -e "SHOW TABLES FROM \`$db\` LIKE 'DOCUMENTO'")" ]; then
	mariadb "$db" < schema.sql
fi
echo "MariaDB em $url (usuario $user) com as tabelas de schema.sql"
