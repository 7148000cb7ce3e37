# Installs the SqlServer PowerShell module, or updates it when it is already installed, without prompting.
# No parameters.
if (Get-Module -ListAvailable -Name SqlServer) {
    Update-Module -Name SqlServer -Force
} else {
    Install-Module -Name SqlServer -Scope AllUsers -AllowClobber -Force
}
