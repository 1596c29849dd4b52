<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies the stats file, adding to each case the summary of the stats.xml in its directory. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema" exclude-result-prefixes="xs">

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="case[@dir]">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:for-each select="doc(resolve-uri(concat(@dir, 'stats.xml'), base-uri(.)))/statsRTL">
        <statsRTL>
          <xsl:copy-of select="@s, @xsl, @total.time, config/@label"/>
          <xsl:for-each select="mode">
            <mode name="{@name}" rules="{count(rule)}" searches="{sum(rule/xs:integer(@count))}" time="{sum(rule/xs:integer(@total))}"/>
          </xsl:for-each>
        </statsRTL>
      </xsl:for-each>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

</xsl:stylesheet>
