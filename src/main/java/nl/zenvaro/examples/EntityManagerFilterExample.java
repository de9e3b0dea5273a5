package nl.zenvaro.examples;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import nl.zenvaro.filters.EntityManagerFilterAbstract;

/**	EntityManagerFilter whose EntityManagerFactory is the persistence unit named by the init-param
 *	"persistence.unit.name", on the database of the init-param "hibernate.connection.url"
 *	@version $Revision: 1.1 $
 */
public class EntityManagerFilterExample extends EntityManagerFilterAbstract
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/** The name of the persistence unit */
	private volatile String iPersistenceUnitName = null;
	/** The database to use */
	private volatile String iConnectionUrl = null;

	/**	Reads the init-params before the factory is created
	 *	@see EntityManagerFilterAbstract#init(FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException
	{
		this.iPersistenceUnitName = filterConfig.getInitParameter("persistence.unit.name");
		this.iConnectionUrl = filterConfig.getInitParameter("hibernate.connection.url");
		super.init(filterConfig);
	}

	/**	@see EntityManagerFilterAbstract#createEntityManagerFactory()
	 */
	protected EntityManagerFactory createEntityManagerFactory()
	{
		Map<String, String> lProperties = new HashMap<String, String>();
		if (this.iConnectionUrl != null)	lProperties.put("hibernate.connection.url", this.iConnectionUrl);
		return Persistence.createEntityManagerFactory(this.iPersistenceUnitName, lProperties);
	}
}
