#!/bin/bash
# Gives each temporary tablespace of the open database (or of PDB $5) a new tempfile on the mount and drops the tempfiles outside it.
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 PDB name (PDB_SEED for PDB$SEED) or NONE, $6 DB unique name.
export ORACLE_SID=$2 ORACLE_HOME=$4
[ "$5" != NONE ] && CONTAINER="alter session set container=${5/PDB_SEED/PDB\$SEED};"
$4/bin/sqlplus -s / as sysdba <<EOF
$CONTAINER
begin
  for t in (select distinct tablespace_name from dba_temp_files where file_name not like '$3/%') loop
    execute immediate 'alter tablespace ' || t.tablespace_name || ' add tempfile';
  end loop;
  for f in (select file_name from dba_temp_files where file_name not like '$3/%') loop
    execute immediate 'alter database tempfile ''' || f.file_name || ''' drop';
  end loop;
end;
/
EOF
