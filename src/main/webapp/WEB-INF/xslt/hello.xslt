<?xml version="1.0" encoding="UTF-8"?>
<!-- XsltServlet, /kp/xslt?app=hello -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/hello">
    <html><body><h1><xsl:value-of select="message"/></h1></body></html>
  </xsl:template>
</xsl:stylesheet>
