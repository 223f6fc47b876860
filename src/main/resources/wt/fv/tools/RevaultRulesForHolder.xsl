<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" indent="yes" encoding="UTF-8"/>

  <xsl:template match="/Report">
    <html>
      <head><title>Revaulting rules</title></head>
      <body>
        <h1>Revaulting rules</h1>
        <xsl:if test="not(Vault)">
          <p>No rules.</p>
        </xsl:if>
        <xsl:apply-templates select="Vault"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="Vault">
    <h2><xsl:value-of select="Name"/></h2>
    <table border="1" cellpadding="3">
      <tr><th>Context</th><th>Object type</th><th>Life cycle state</th></tr>
      <xsl:for-each select="Rule">
        <tr>
          <td><xsl:value-of select="Context"/></td>
          <td><xsl:value-of select="ObjectType"/></td>
          <td><xsl:value-of select="LifecycleState"/></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
