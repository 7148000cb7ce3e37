#!/bin/bash
# Moves every redo log member (online and standby) of the mounted database to <mount>/DB/redo<n>.log.
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 GI type, $6 Y|N same host, $7 DB unique name.
export ORACLE_SID=$2 ORACLE_HOME=$4
$4/bin/sqlplus -s / as sysdba <<EOF
begin
  for f in (select member, rownum n from v\$logfile) loop
    execute immediate 'alter database rename file ''' || f.member || ''' to ''$3/DB/redo' || f.n || '.log''';
  end loop;
end;
/
EOF
