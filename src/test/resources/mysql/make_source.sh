#!/bin/bash
# Builds the storage the MySQL VDB tests start from: a MariaDB server on port 33061 with its own
# datadir holds shop.items (three rows) and the user dstsrc; mariabackup backs it up while it runs,
# and the backup is laid out as the agent's MySQL workflow reads it (mysql_full_backup,
# db_param/my.cnf.original = the server's own config, log/ with mysql-clone-bin.index), one copy per
# VDB port given. Usage: make_source.sh <base dir> <OS user> <VDB port>...
# Leftovers of an earlier run under <base dir> (VDB servers, mounts, stand-in layers) go first.
set -e
base=$1 user=$2 src=$1/source
shift 2
for pid in /tmp/acc-mysqld-*3306[2-9].pid "$src/mysqld.pid"; do
    if [ -f "$pid" ]; then kill -9 "$(cat "$pid")" 2>/dev/null || true; rm -f "$pid"; fi
done
awk -v b="$base/" 'index($2, b) == 1 { print $2 }' /proc/mounts | xargs -r -n 1 umount -l
rm -rf "$base" /var/lib/nfs-stand-in/"$(printf '%s' "$base" | tr / _)"_*
mkdir -p "$src/data" "$src/log" "$base/share/db_param" "$base/share/log"
cat > "$src/my.cnf" <<CNF
[mysqld]
datadir = $src/data
socket = $src/mysqld.sock
pid-file = $src/mysqld.pid
log-error = $src/log/error.log
log_bin = $src/log/mysql-clone-bin
server_id = 1
port = 33061
bind-address = 127.0.0.1
innodb_log_file_size = 8M
CNF
chown -R "$user": "$src"
mariadb-install-db --defaults-file="$src/my.cnf" --user="$user" >/dev/null
sudo -u "$user" setsid mariadbd --defaults-file="$src/my.cnf" </dev/null >/dev/null 2>&1 &
for i in $(seq 60); do mariadb-admin --socket="$src/mysqld.sock" ping >/dev/null 2>&1 && break; sleep 1; done
# Anonymous accounts would shadow dstsrc@'%' for logins from localhost.
mariadb --socket="$src/mysqld.sock" -e "DELETE FROM mysql.global_priv WHERE user = ''; FLUSH PRIVILEGES;
    CREATE USER dstsrc@'%' IDENTIFIED BY 'srcpw'; GRANT ALL PRIVILEGES ON *.* TO dstsrc@'%' WITH GRANT OPTION;
    CREATE DATABASE shop; CREATE TABLE shop.items (id INT PRIMARY KEY, name VARCHAR(40));
    INSERT INTO shop.items VALUES (1, 'apple'), (2, 'pear'), (3, 'plum');"
mariabackup --backup --target-dir="$base/share/mysql_full_backup" --socket="$src/mysqld.sock" --user=root >"$base/backup.log" 2>&1
mariadb-admin --socket="$src/mysqld.sock" shutdown
cp "$src/my.cnf" "$base/share/db_param/my.cnf.original"
cp "$src"/log/mysql-clone-bin.[0-9]* "$src/log/mysql-clone-bin.index" "$base/share/log/"
for port in "$@"; do cp -a "$base/share" "$base/share-$port"; done
