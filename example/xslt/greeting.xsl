<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:log="ch.e2e.bridge.server.xslt.XSLTXalanLogger"
    xmlns:saxonlog="xalan://ch.e2e.bridge.server.xslt.XSLTSaxonLogger"
    extension-element-prefixes="log"
    exclude-result-prefixes="saxonlog">
  <xsl:param name="greeting" select="'Hello'"/>
  <xsl:template match="/order">
    <log:info code="1" message="greeting an order"/>
    <xsl:value-of select="saxonlog:debug('2', concat('items: ', count(item)))"/>
    <greeting id="{@id}"><xsl:value-of select="concat($greeting, ', ', customer)"/>
      <xsl:for-each select="item"><item><xsl:value-of select="."/></item></xsl:for-each>
    </greeting>
  </xsl:template>
</xsl:stylesheet>
