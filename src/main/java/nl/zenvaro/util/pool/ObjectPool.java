package nl.zenvaro.util.pool;

/**	Pool of objects that are borrowed and returned
 *	@version $Revision: 1.1 $
 */
public interface ObjectPool<T>
{
	/**	@return an object from the pool, made by the pool's factory when none is idle */
	T borrowObject();

	/**	Puts a borrowed object back into the pool */
	void returnObject(T object);

	/**	Destroys the idle objects */
	void clear();
}
