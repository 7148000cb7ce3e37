#!/bin/bash
# Test helper of PostgresVdbTest, run as root.
# clean:  stops what a run left under /tmp/pgvdb (servers, mounts) and removes it with the share's
#         layers of the NFS stand-in.
# source: starts a PostgreSQL 15 source cluster on port 55431 whose database app holds table items
#         (5 rows, readable by appuser) and lays its base backup out as the share
#         /tmp/pgvdb/share/15/main; lays out the share /tmp/pgvdb/old/14/main with PostgreSQL 14
#         data (version file and empty config only) and the Oracle GI folder /tmp/pgvdb/gi with one
#         file.
set -e
bin=/usr/lib/postgresql/15/bin
base=/tmp/pgvdb
cd /tmp
case $1 in
clean)
    for dir in $base/srcdb $base/vdb*/15/*; do
        [ -f "$dir/postmaster.pid" ] && sudo -u postgres $bin/pg_ctl -D "$dir" -m immediate stop >/dev/null 2>&1 || true
    done
    awk -v base="$base/" 'index($2, base) == 1 { print $2 }' /proc/mounts | xargs -r -n1 umount -l
    rm -rf $base /var/lib/nfs-stand-in/_tmp_pgvdb_*
    ;;
source)
    install -d -o postgres -g postgres -m 2775 /var/run/postgresql
    install -d -o postgres -g postgres $base $base/share $base/share/15 $base/old/14/main/pg_tblspc $base/gi
    echo 14 > $base/old/14/main/PG_VERSION && touch $base/old/14/main/postgresql.conf
    echo gi > $base/gi/gi.txt
    sudo -u postgres $bin/initdb -D $base/srcdb -A trust >/dev/null
    sudo -u postgres $bin/pg_ctl -D $base/srcdb -o "-p 55431" -l $base/srcdb.log -w start >/dev/null
    sudo -u postgres $bin/psql -p 55431 -qc "create database app"
    sudo -u postgres $bin/psql -p 55431 -d app -qc "create user appuser password 'old';
        create table items (id int, name text); insert into items select g, 'item' || g from generate_series(1, 5) g;
        grant all on items to appuser"
    sudo -u postgres $bin/pg_basebackup -p 55431 -D $base/share/15/main -X stream -c fast
    ;;
esac
