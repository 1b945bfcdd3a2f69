package gov.df.f_ebank;

import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mock.web.MockServletContext;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Builds the web context of a test class: the given controllers, every service implementation, the stand-ins
 * and a fresh in-memory H2 database made from the real schema.sql and data.sql. Config carries no stereotype, so
 * that the component scan of the real Spring configuration leaves it out.
 */
public final class TestWebContext {

	/**
	 * Each context gets a numbered database. With DB_CLOSE_DELAY=-1, a reused name would keep an
	 * earlier context's rows.
	 */
	private static final AtomicInteger DATABASES = new AtomicInteger();

	private TestWebContext() {
	}

	public static WebApplicationContext build(Class<?>... controllers) {
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		context.setServletContext(new MockServletContext());
		context.register(Config.class);
		context.register(controllers);
		context.refresh();
		return context;
	}

	/**
	 * Class-based proxies keep transactional beans assignable to their own class, not only to
	 * their interfaces.
	 */
	@EnableWebMvc
	@EnableTransactionManagement(proxyTargetClass = true)
	@ComponentScan({ "gov.df.f_ebank.service", "gov.df.fap", "gov.df.assp", "gov.df.dxp" })
	static class Config {

		@Bean
		DataSource dataSource() {
			// DATABASE_TO_LOWER returns unquoted names in lower case, which matches the map keys
			// the services read, such as "vt_code".
			DataSource dataSource = JdbcConnectionPool.create("jdbc:h2:mem:ebank" + DATABASES.incrementAndGet()
					+ ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE", "sa", "");
			ResourceDatabasePopulator populator = new ResourceDatabasePopulator(new ClassPathResource("db/schema.sql"),
					new ClassPathResource("db/data.sql"));
			// The scripts are read as UTF-8, whatever the platform default, so non-ASCII text is
			// loaded intact.
			populator.setSqlScriptEncoding("UTF-8");
			populator.execute(dataSource);
			return dataSource;
		}

		@Bean
		JdbcTemplate jdbcTemplate(DataSource dataSource) {
			return new JdbcTemplate(dataSource);
		}

		@Bean
		DataSourceTransactionManager transactionManager(DataSource dataSource) {
			// Needed for the @Transactional methods of the services to run in one transaction.
			return new DataSourceTransactionManager(dataSource);
		}
	}
}
