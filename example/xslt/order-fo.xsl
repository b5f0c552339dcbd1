<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:template match="/order">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" margin="2cm"><fo:region-body/></fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="page">
        <fo:flow flow-name="xsl-region-body">
          <fo:block font-size="18pt" font-weight="bold" space-after="12pt">Order <xsl:value-of select="@id"/></fo:block>
          <fo:block space-after="6pt">Customer: <xsl:value-of select="customer"/></fo:block>
          <xsl:for-each select="item"><fo:block>- <xsl:value-of select="."/></fo:block></xsl:for-each>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>
</xsl:stylesheet>
