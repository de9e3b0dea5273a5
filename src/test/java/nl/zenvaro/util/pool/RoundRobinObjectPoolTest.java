/*
 * Drives RoundRobinObjectPool with a factory that numbers its objects 1, 2, 3 and records each one
 * it destroys, so the borrow order and the effect of clear show as plain integers.
 */
package nl.zenvaro.util.pool;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**	RoundRobinObjectPool: the turn order of its idle objects and clear */
public class RoundRobinObjectPoolTest
{
	/**	Makes 1, 2, 3, ... and remembers what it destroyed */
	static class Factory implements PoolableObjectFactory<Integer>
	{
		int iMade = 0;
		List<Integer> iDestroyed = new ArrayList<Integer>();

		public Integer makeObject()
		{
			// Pre-increment makes the first object 1.
			return ++this.iMade;
		}

		public void destroyObject(Integer object)
		{
			this.iDestroyed.add(object);
		}

		public boolean validateObject(Integer object)
		{
			return true;
		}

		public void activateObject(Integer object)
		{
		}

		public void passivateObject(Integer object)
		{
		}
	}

	Factory iFactory = new Factory();
	/**
	 * Each test gets a new pool and factory, so numbering restarts at 1.
	 */
	RoundRobinObjectPool<Integer> iPool = new RoundRobinObjectPool<Integer>(this.iFactory);

	@Test
	public void idleObjectsComeBackInTheOrderTheyWereReturned()
	{
		Integer lOne = this.iPool.borrowObject();
		Integer lTwo = this.iPool.borrowObject();
		this.iPool.returnObject(lTwo);
		this.iPool.returnObject(lOne);
		// Borrow 1 and 2, return 2 then 1. The idle ones come back as 2 then 1, and the third
		// borrow finds none idle, so a new 3 is made.
		assertEquals(Arrays.asList(2, 1, 3), Arrays.asList(this.iPool.borrowObject(), this.iPool.borrowObject(), this.iPool.borrowObject()));
	}

	@Test
	public void clearDestroysTheIdleObjects()
	{
		Integer lOne = this.iPool.borrowObject();
		this.iPool.borrowObject();
		this.iPool.returnObject(lOne);
		this.iPool.clear();
		// Only 1 was idle, so clear destroys just 1; 2 is still borrowed.
		assertEquals(Arrays.asList(1), this.iFactory.iDestroyed);
		// The pool is empty and the counter stands at 2, so the next borrow makes 3.
		assertEquals(Integer.valueOf(3), this.iPool.borrowObject());
	}
}
