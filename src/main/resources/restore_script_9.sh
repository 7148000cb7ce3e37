#!/bin/bash
# Prints ===pdb===<name> for each pluggable database of the open database (none before 12c).
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 DB unique name.
export ORACLE_SID=$2 ORACLE_HOME=$4
$4/bin/sqlplus -s / as sysdba <<'EOF'
set serveroutput on feedback off
declare
  c sys_refcursor;
  n varchar2(128);
begin
  open c for 'select name from v$pdbs';
  loop
    fetch c into n;
    exit when c%notfound;
    dbms_output.put_line('===pdb===' || n);
  end loop;
exception when others then null;
end;
/
EOF
