#!/bin/bash
# Puts back the destination SID's files in ORACLE_HOME/dbs saved by create_oracle_files_copy.sh.
# Arguments: $1 destination SID, $2 mount target, $3 ORACLE_HOME, $4 backup folder name.
cd $3/dbs || exit 1
rm -f init$1.ora spfile$1.ora orapw$1
cp -p $4/* . 2>/dev/null
