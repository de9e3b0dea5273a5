<?xml version="1.0" encoding="UTF-8"?>
<!-- XsltFilter's default XSLT: the text of any XML as HTML paragraphs; the parameter "title" can be set with XsltFilter.setParameter -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="title" select="'XsltFilter'"/>
  <xsl:template match="/">
    <html>
      <head><title><xsl:value-of select="$title"/></title></head>
      <body>
        <xsl:for-each select="//text()[normalize-space()]"><p><xsl:value-of select="."/></p></xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
