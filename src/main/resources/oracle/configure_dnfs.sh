#!/bin/bash
# Switches Oracle Direct NFS on or off by relinking the Oracle home (run as its owner).
# Arguments: $1 ORACLE_HOME, $2 OS user, $3 true to enable, false to disable.
cd $1/rdbms/lib || exit 1
if [ "$3" = true ]; then make -f ins_rdbms.mk dnfs_on; else make -f ins_rdbms.mk dnfs_off; fi
