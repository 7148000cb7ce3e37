<#-- @ftlvariable name="" type="io.federecio.dropwizard.swagger.SwaggerView" -->
<!DOCTYPE html>
<html lang="en">
<head>
    <meta charset="UTF-8">
    <title>${title!"DST Agent API"}</title>
    <link rel="stylesheet" type="text/css" href="${swaggerAssetsPath}/swagger-ui.css">
</head>
<body>
<div id="swagger-ui"></div>
<script src="${swaggerAssetsPath}/swagger-ui-bundle.js"></script>
<script src="${swaggerAssetsPath}/swagger-ui-standalone-preset.js"></script>
<script>
    window.onload = function () {
        window.ui = SwaggerUIBundle({
            url: "${contextPath}/swagger.json",
            validatorUrl: <#if validatorUrl??>"${validatorUrl}"<#else>null</#if>,
            dom_id: "#swagger-ui",
            docExpansion: "none",
            tagsSorter: "alpha",
            operationsSorter: "alpha",
            presets: [SwaggerUIBundle.presets.apis, SwaggerUIStandalonePreset],
            layout: "StandaloneLayout"
        });
    };
</script>
</body>
</html>
