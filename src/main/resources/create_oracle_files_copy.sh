#!/bin/bash
# Saves the destination SID's parameter and password files in ORACLE_HOME/dbs to ORACLE_HOME/dbs/<backup folder>.
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 backup folder name.
mkdir -p $4/dbs/$5
cd $4/dbs && cp -p init$2.ora spfile$2.ora orapw$2 $5/ 2>/dev/null
