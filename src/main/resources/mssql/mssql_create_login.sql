-- Creates the login DBUSER with the password DBPASSWORD when absent, maps it to the user DBUSER of DBNAME and makes that user db_owner.
-- sqlcmd variables: DBNAME (in brackets), DBUSER, DBPASSWORD. Prints nothing on success.
USE $(DBNAME);
IF NOT EXISTS (SELECT 1 FROM sys.server_principals WHERE name = N'$(DBUSER)')
    CREATE LOGIN [$(DBUSER)] WITH PASSWORD = N'$(DBPASSWORD)';
IF EXISTS (SELECT 1 FROM sys.database_principals WHERE name = N'$(DBUSER)')
    ALTER USER [$(DBUSER)] WITH LOGIN = [$(DBUSER)];
ELSE
    CREATE USER [$(DBUSER)] FOR LOGIN [$(DBUSER)];
ALTER ROLE db_owner ADD MEMBER [$(DBUSER)];
