package nl.zenvaro.servlets.log4j;

/**
 * Servlet that sets up log4j; the actual initialization is inherited from InitServlet.
 * @see InitServlet
 * @see Log4jFilter
 * @see Log4jContextListener
 */
public class Log4jServlet extends InitServlet {
}
