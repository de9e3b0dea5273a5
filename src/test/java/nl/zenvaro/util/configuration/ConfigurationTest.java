/*
 * Exercises ConfigurationProperties directly on two temporary folders given as additional paths.
 * Before each test it sets the identifiers sys, kp, anonymous and the host "h". Tests write
 * kp.properties and kp_<identifier>.properties files, then read values through get2 with this test
 * object as the caller.
 */
package nl.zenvaro.util.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import nl.zenvaro.util.ConfigurationProperties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**	The rules of Configuration: which files, in which order, when read again, and the identifier lock */
public class ConfigurationTest
{
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	/**
	 * JUnit makes a new test object for each test, so every test starts with fresh properties.
	 */
	ConfigurationProperties iConfigurationProperties = new ConfigurationProperties();
	File iFirst;
	File iSecond;

	@Before
	public void setUp() throws Exception
	{
		this.iFirst = this.iFolder.newFolder("first");
		this.iSecond = this.iFolder.newFolder("second");
		this.iConfigurationProperties.setSystemName("sys");
		this.iConfigurationProperties.setApplicationName("kp");
		this.iConfigurationProperties.setUserName("anonymous");
		this.iConfigurationProperties.setIdentifier("host", "h");
		this.iConfigurationProperties.setAdditionalPaths(Arrays.asList(this.iFirst, this.iSecond));
	}

	private static void write(File folder, String name, String content) throws Exception
	{
		Files.write(new File(folder, name).toPath(), content.getBytes("ISO-8859-1"));
	}

	private String get(String key)
	{
		// Passing this as caller lets keys prefixed with this class's name win over plain keys.
		return this.iConfigurationProperties.get2(this, key);
	}

	@Test
	public void filesAreReadPathByPathInIdentifierOrderAndLaterOnesOverride() throws Exception
	{
		write(this.iFirst, "kp.properties", "a=first\nb=first\nc=first\nd=first\nnl.zenvaro.util.configuration.ConfigurationTest.e=mine\ne=plain\n");
		write(this.iFirst, "kp_sys.properties", "b=system\nc=system\nd=system\n");
		write(this.iFirst, "kp_anonymous.properties", "c=user\nd=user\n");
		write(this.iFirst, "kp_h.properties", "d=host\n");
		write(this.iSecond, "kp.properties", "a=second\n");
		this.iConfigurationProperties.determineAndReadPropertyFilesIfNotReadYet();

		// a comes from the second folder, which overrides the first. b, c and d come from the sys,
		// anonymous and h files, each read after kp.properties, so the later file wins.
		assertEquals(Arrays.asList("second", "system", "user", "host"), Arrays.asList(get("a"), get("b"), get("c"), get("d")));
		assertEquals("mine", get("e"));
		// A caller that is not this class sees the plain e, not the class-prefixed one.
		assertEquals("plain", this.iConfigurationProperties.get2("another caller", "e"));
		assertNull(get("absent"));
	}

	@Test
	public void filesAreReadAgainOnlyAfterAnIdentifierChanged() throws Exception
	{
		write(this.iFirst, "kp.properties", "a=1\n");
		this.iConfigurationProperties.setupConfiguration();
		write(this.iFirst, "kp.properties", "a=2\n");
		// No identifier changed, so this call keeps the value it read first, "1".
		this.iConfigurationProperties.setupConfiguration();
		assertEquals("1", get("a"));

		this.iConfigurationProperties.setUserName("bob");
		// Changing the user name makes the next setup read the files again and pick up "2".
		this.iConfigurationProperties.setupConfiguration();
		assertEquals("2", get("a"));
	}

	@Test
	public void lockedIdentifiersCannotBeSet()
	{
		this.iConfigurationProperties.setIdentifierLock(true);
		try
		{
			// While the lock is on, setting an identifier must throw IllegalStateException.
			this.iConfigurationProperties.setUserName("bob");
			fail("set while locked");
		}
		catch (IllegalStateException e)
		{
			// expected
		}
		this.iConfigurationProperties.setIdentifierLock(false);
		this.iConfigurationProperties.setUserName("bob");
	}
}
