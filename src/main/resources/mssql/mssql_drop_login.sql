-- Drops the user DBUSER of the database DBNAME and the login DBUSER; either may be absent.
-- sqlcmd variables: DBNAME (without brackets), DBUSER.
USE [$(DBNAME)];
IF EXISTS (SELECT 1 FROM sys.database_principals WHERE name = N'$(DBUSER)')
    DROP USER [$(DBUSER)];
IF EXISTS (SELECT 1 FROM sys.server_principals WHERE name = N'$(DBUSER)')
    DROP LOGIN [$(DBUSER)];
