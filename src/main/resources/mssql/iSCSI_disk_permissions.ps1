# Gives the SQL Server service account full control of the drive and everything on it.
# Parameters: -drvletter <drive letter> -userGroup <service account>
param([string]$drvletter, [string]$userGroup)
icacls "${drvletter}:\" /grant "${userGroup}:(OI)(CI)F" /T /C /Q
