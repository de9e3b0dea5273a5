package nl.zenvaro.util.jpa;

import javax.persistence.EntityManager;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**	Finds the EntityManager of the current request through the thread that handles it:
 *	EntityManagerFilterAbstract associates its EntityManager with the thread, code down the chain finds it.
 *	@version $Revision: 1.1 $
 */
public class EntityManagerFinderThread
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/**	Logger */
	static Logger log4j = Log4jUtil.createLogger();

	/** The EntityManager of each thread; null until registered */
	private static volatile ThreadLocal<EntityManager> cEntityManagers = null;

	/**	Registers the thread-bound lookup; until then nothing is found
	 */
	public static synchronized void register()
	{
		if (cEntityManagers == null)
		{
			if (log4j.isDebugEnabled())	log4j.debug("Registering the thread-bound EntityManager lookup");
			cEntityManagers = new ThreadLocal<EntityManager>();
		}
	}

	/**	Associates the EntityManager with the current thread
	 */
	public static void associateWithCurrentThread(EntityManager entityManager)
	{
		cEntityManagers.set(entityManager);
	}

	/**	@return the EntityManager associated with the current thread, or null
	 */
	public static EntityManager find()
	{
		ThreadLocal<EntityManager> lEntityManagers = cEntityManagers;
		return lEntityManagers == null ? null : lEntityManagers.get();
	}
}
