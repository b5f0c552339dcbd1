<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xalan="http://xml.apache.org/xalan"
    xmlns:log="ch.e2e.bridge.server.xslt.XSLTXalanLogger"
    xmlns:saxonlog="xalan://ch.e2e.bridge.server.xslt.XSLTSaxonLogger"
    xalan:extension-element-prefixes="log"
    exclude-result-prefixes="xalan log saxonlog">
  <xsl:param name="greeting" select="'Hello'"/>
  <xsl:template match="/order">
    <log:info code="1" message="greeting order {@id}"/>
    <xsl:value-of select="saxonlog:debug('2', concat('items: ', count(item)))"/>
    <greeting id="{@id}"><xsl:value-of select="concat($greeting, ', ', customer)"/>
      <xsl:for-each select="item"><item><xsl:value-of select="."/></item></xsl:for-each>
    </greeting>
  </xsl:template>
</xsl:stylesheet>
