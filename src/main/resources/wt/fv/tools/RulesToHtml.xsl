<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" indent="yes" encoding="UTF-8"/>

  <xsl:template match="/Report">
    <html>
      <head><title>Replication rules</title></head>
      <body>
        <h1>Replication rules</h1>
        <xsl:if test="businessObjectRules">
          <p>Business object: <xsl:value-of select="businessObjectRules"/></p>
        </xsl:if>
        <xsl:if test="not(ReplicaVault)">
          <p>No rules.</p>
        </xsl:if>
        <xsl:apply-templates select="ReplicaVault"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="ReplicaVault">
    <h2><xsl:value-of select="Name"/></h2>
    <table border="1" cellpadding="3">
      <tr>
        <th>Rule</th><th>Created by</th><th>Created</th><th>Enabled</th><th>Contexts</th><th>Object types</th>
        <th>Iterations</th><th>Life cycle states</th><th>Creators</th><th>Creation dates</th><th>View</th>
      </tr>
      <xsl:apply-templates select="Rule"/>
    </table>
  </xsl:template>

  <xsl:template match="Rule">
    <tr>
      <td><xsl:value-of select="Name"/></td>
      <td><xsl:value-of select="CreatedBy"/></td>
      <td><xsl:value-of select="CreateTimestamp"/></td>
      <td><xsl:value-of select="Enabled"/></td>
      <td>
        <xsl:for-each select="Criteria/ContextCriteria">
          <xsl:value-of select="Context"/>
          <xsl:for-each select="Domain"> / <xsl:value-of select="."/></xsl:for-each>
          <xsl:for-each select="Folder"> : <xsl:value-of select="."/></xsl:for-each>
          <br/>
        </xsl:for-each>
      </td>
      <td><xsl:value-of select="Criteria/ObjectType"/></td>
      <td><xsl:value-of select="Criteria/Iteration"/></td>
      <td><xsl:value-of select="Criteria/LifecycleState"/></td>
      <td><xsl:value-of select="Criteria/Creator"/></td>
      <td><xsl:value-of select="Criteria/CreationDate"/></td>
      <td><xsl:value-of select="Criteria/View"/></td>
    </tr>
  </xsl:template>
</xsl:stylesheet>
