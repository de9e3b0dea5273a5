package nl.zenvaro.util.pool;

/**	Factory for the objects of an {@link ObjectPool}: makeObject, destroyObject, validateObject, activateObject and passivateObject.
 *	A commons-pool factory feeds the same pools.
 *	@version $Revision: 1.1 $
 */
public interface PoolableObjectFactory<T> extends org.apache.commons.pool.PoolableObjectFactory<T>
{
}
