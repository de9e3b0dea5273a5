package nl.zenvaro.pools;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.log4j.Logger;

/**	Pool for XSL-transformers
 *	@version $Revision: 1.2 $
 */
public class XmlTransformerPoolFactory implements PoolableObjectFactory 
{
	//	Version control
	private static final long serialVersionUID = 1L;
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";

	/** Logger */
	static Logger log4j = Logger.getLogger(XmlTransformerPoolFactory.class.getName());

	/**
	 *	Constructor
	 *	@param	pSource										The transformer configuration source
	 */
	public XmlTransformerPoolFactory(Source pSource)
	{
		// The same Source is used for every transformer this factory makes, so the stylesheet is
		// compiled once per pooled object.
		this.iSource = pSource;
	}
	/** The XML transformer configuration source */
	Source iSource = null;

	/** The local transformer factory */
	TransformerFactory iTransformerFactory = TransformerFactory.newInstance();

	/**
	 *	@see org.apache.commons.pool.PoolableObjectFactory#makeObject()
	 */
	public Object makeObject() throws Exception
	{
		if (log4j.isDebugEnabled())	log4j.debug("Creating transformer");
		// Each call builds a new Transformer, because a Transformer must not be used by several
		// threads at once. A stylesheet error surfaces here as an exception from makeObject.
		return this.iTransformerFactory.newTransformer(this.iSource);
	}

	/**
	 *	@see org.apache.commons.pool.PoolableObjectFactory#destroyObject(java.lang.Object)
	 */
	public void destroyObject(Object object) throws Exception
	{
	}

	/**
	 *	@see org.apache.commons.pool.PoolableObjectFactory#validateObject(java.lang.Object)
	 */
	public boolean validateObject(Object object)
	{
		// Every returned transformer is kept as it is; nothing is checked or reset, so parameters
		// set by one borrower remain for the next.
		return true;
	}

	/**
	 *	@see org.apache.commons.pool.PoolableObjectFactory#activateObject(java.lang.Object)
	 */
	public void activateObject(Object object) throws Exception
	{
	}

	/**
	 *	@see org.apache.commons.pool.PoolableObjectFactory#passivateObject(java.lang.Object)
	 */
	public void passivateObject(Object object) throws Exception
	{
	}

}
