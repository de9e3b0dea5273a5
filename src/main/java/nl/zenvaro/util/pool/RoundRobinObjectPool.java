package nl.zenvaro.util.pool;

import java.util.LinkedList;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**	Pool that hands out its idle objects in turn, the one returned longest ago first, and makes a new one when none is idle.
 *	Objects are activated on borrow and passivated on return; one that fails validation on return is destroyed,
 *	and so is one whose activation, validation or passivation throws.
 *	@version $Revision: 1.1 $
 */
public class RoundRobinObjectPool<T> implements ObjectPool<T>
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/**	Logger */
	static Logger log4j = Log4jUtil.createLogger();

	/** The factory of the pooled objects */
	private final org.apache.commons.pool.PoolableObjectFactory<T> iPoolableObjectFactory;

	/** The idle objects, the one returned longest ago first */
	private final LinkedList<T> iIdleObjects = new LinkedList<T>();

	/**	Constructor
	 *	@param poolableObjectFactory the factory of the pooled objects
	 */
	public RoundRobinObjectPool(org.apache.commons.pool.PoolableObjectFactory<T> poolableObjectFactory)
	{
		this.iPoolableObjectFactory = poolableObjectFactory;
	}

	/**	@see ObjectPool#borrowObject()
	 */
	public T borrowObject()
	{
		T lObject;
		// The lock covers only the poll, so a slow makeObject or activateObject of one borrower
		// does not hold up the others.
		synchronized (this.iIdleObjects)
		{
			lObject = this.iIdleObjects.poll();
		}
		try
		{
			if (lObject == null)
			{
				if (log4j.isDebugEnabled())	log4j.debug("No idle object, making a new one");
				lObject = this.iPoolableObjectFactory.makeObject();
			}
			this.iPoolableObjectFactory.activateObject(lObject);
			return lObject;
		}
		catch (Exception e)
		{
			// lObject is still null only when makeObject threw; an idle or newly made object whose
			// activation failed is destroyed so its resources are not lost.
			if (lObject != null)	destroy(lObject);
			throw new IllegalStateException("Cannot borrow an object from the pool", e);
		}
	}

	/**	@see ObjectPool#returnObject(Object)
	 */
	public void returnObject(T object)
	{
		try
		{
			if (!this.iPoolableObjectFactory.validateObject(object))
			{
				if (log4j.isDebugEnabled())	log4j.debug("Returned object is not valid, destroying it");
				// An invalid object is destroyed without passivation and never goes back on the
				// idle list.
				this.iPoolableObjectFactory.destroyObject(object);
				return;
			}
			this.iPoolableObjectFactory.passivateObject(object);
		}
		catch (Exception e)
		{
			destroy(object);
			throw new IllegalStateException("Cannot return an object to the pool", e);
		}
		// The object is added only after validation and passivation succeed; it goes to the tail,
		// so the one returned longest ago is borrowed first.
		synchronized (this.iIdleObjects)
		{
			this.iIdleObjects.add(object);
		}
	}

	/**	Destroys an object, one that failed activation, validation or passivation too, so it is not lost with its resources
	 */
	private void destroy(T object)
	{
		try
		{
			this.iPoolableObjectFactory.destroyObject(object);
		}
		catch (Exception e)
		{
			log4j.warn("Cannot destroy a pooled object", e);
		}
	}

	/**	@see ObjectPool#clear()
	 */
	public void clear()
	{
		synchronized (this.iIdleObjects)
		{
			// destroy logs and swallows a failure, so one bad object does not stop the others from
			// being destroyed. Borrowed objects are not touched.
			for (T lObject : this.iIdleObjects)
			{
				destroy(lObject);
			}
			this.iIdleObjects.clear();
		}
	}
}
