// Stand-in for the Jira host: builds the plug-in's Spring context, migrates its tables, enables it and serves it.
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lantetia.apps.controller.CorePageController;
import com.lantetia.apps.server.controller.CorePageControllerServlet;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import net.java.ao.RawEntity;
import net.java.ao.schema.Table;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.postgresql.ds.PGSimpleDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.core.type.filter.TypeFilter;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

/**
 * Does the host's part and no more: opens PostgreSQL, builds the Spring context over the plug-in and the
 * stand-ins, migrates every ActiveObjects entity and runs the AO upgrade tasks, publishes PluginEnabledEvent
 * for the plug-in's key, and serves the REST resources (Jersey 1) and the page servlet under /jira.
 */
public class JiraHost {
	public static final String PLUGIN_KEY = "lantetia-upraise";
	private static final Logger log = LoggerFactory.getLogger(JiraHost.class);

	private AnnotationConfigApplicationContext context;
	private Server server;

	public static void main(String[] args) throws Exception {
		new JiraHost().start(Integer.getInteger("http.port", 2990)).join();
	}

	public AnnotationConfigApplicationContext getContext() {
		return context;
	}

	public int getPort() {
		return server.getURI().getPort();
	}

	public Server start(int port) throws Exception {
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setURL(System.getProperty("db.url", "jdbc:postgresql://localhost:5432/upraise"));
		dataSource.setUser(System.getProperty("db.user", "upraise"));
		dataSource.setPassword(System.getProperty("db.password", "upraise"));

		context = new AnnotationConfigApplicationContext();
		context.registerBean("dataSource", DataSource.class, () -> dataSource);
		// two classes of one simple name in different packages each keep their own bean
		context.setBeanNameGenerator(new AnnotationBeanNameGenerator() {
			@Override
			public String generateBeanName(BeanDefinition definition, BeanDefinitionRegistry registry) {
				String name = super.generateBeanName(definition, registry);
				return registry.containsBeanDefinition(name)
						&& !registry.getBeanDefinition(name).getBeanClassName().equals(definition.getBeanClassName())
						? definition.getBeanClassName() : name;
			}
		});
		context.scan("com.lantetia.apps", "com.atlassian", "net.java.ao");
		context.refresh();

		ActiveObjects ao = context.getBean(ActiveObjects.class);
		ao.migrate(entities().toArray(new Class[0]));
		runUpgradeTasks(ao, dataSource);

		Plugin plugin = context.getBean(com.atlassian.plugin.PluginAccessor.class).getPlugin(PLUGIN_KEY);
		context.getBean(EventPublisher.class).publish(new PluginEnabledEvent(plugin));
		log.info("Plug-in {} enabled", PLUGIN_KEY);

		server = new Server(port);
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.setContextPath("/jira");
		handler.addFilter(new FilterHolder(signIn()), "/*", EnumSet.of(DispatcherType.REQUEST));
		// the public API (the migrated resources) shares the base: it serves its own paths, the REST module the rest
		List<Object> publicResources = scan(new AnnotationTypeFilter(Path.class), "com.lantetia.apps.server.rest.migrated");
		FilterHolder publicApi = new FilterHolder(new ServletContainer(resources(publicResources)));
		publicApi.setInitParameter(ServletContainer.PROPERTY_FILTER_CONTEXT_PATH, "/rest/" + PLUGIN_KEY + "/1.0");
		List<String> paths = new ArrayList<>();
		for (Object resource : publicResources) {
			for (java.lang.reflect.Method method : resource.getClass().getMethods()) {
				if (method.isAnnotationPresent(Path.class)) {
					paths.add(("/rest/" + PLUGIN_KEY + "/1.0/" + resource.getClass().getAnnotation(Path.class).value() + "/"
							+ method.getAnnotation(Path.class).value()).replaceAll("/+", "/").replaceAll("\\{.*", "*").replaceAll("/$", ""));
				}
			}
		}
		FilterMapping publicPaths = new FilterMapping();
		publicPaths.setFilterName(publicApi.getName());
		publicPaths.setPathSpecs(paths.toArray(new String[0]));
		publicPaths.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
		handler.getServletHandler().addFilter(publicApi, publicPaths);
		ServletHolder rest = new ServletHolder(new ServletContainer(resources(context.getBeansWithAnnotation(Path.class).values())));
		handler.addServlet(rest, "/rest/" + PLUGIN_KEY + "/1.0/*");
		handler.addServlet(rest, "/rest/" + PLUGIN_KEY + "/latest/*");
		handler.addServlet(new ServletHolder(new CorePageControllerServlet(context.getBean(CorePageController.class))),
				"/plugins/servlet/" + PLUGIN_KEY + "/*");
		server.setHandler(handler);
		server.start();
		log.info("Serving on {}", server.getURI());
		return server;
	}

	public void stop() throws Exception {
		server.stop();
		context.close();
	}

	/** Every entity interface of the plug-in with a table (the host's AO module lists them). */
	@SuppressWarnings("unchecked")
	private static List<Class<? extends RawEntity<?>>> entities() throws ClassNotFoundException {
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
			@Override
			protected boolean isCandidateComponent(AnnotatedBeanDefinition definition) {
				return definition.getMetadata().isIndependent() && definition.getMetadata().hasAnnotation(Table.class.getName());
			}
		};
		scanner.addIncludeFilter(new AssignableTypeFilter(RawEntity.class));
		List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
		for (var definition : scanner.findCandidateComponents("com.lantetia.apps")) {
			entities.add((Class<? extends RawEntity<?>>) Class.forName(definition.getBeanClassName()));
		}
		return entities;
	}

	/** Runs the AO upgrade tasks newer than the stored model version, in version order, and stores the version. */
	private void runUpgradeTasks(ActiveObjects ao, DataSource dataSource) throws Exception {
		List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
		for (Object task : scan(new AssignableTypeFilter(ActiveObjectsUpgradeTask.class), "com.lantetia.apps")) {
			tasks.add((ActiveObjectsUpgradeTask) task);
		}
		tasks.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			// The model version is kept in a table of the host's own, where ActiveObjects keeps it
			// in the plug-in settings; the table holds at most one row, which is replaced whole
			// after the tasks run.
			statement.execute("CREATE TABLE IF NOT EXISTS host_ao_model_version (version VARCHAR(32))");
			String current = null;
			try (ResultSet rs = statement.executeQuery("SELECT version FROM host_ao_model_version")) {
				if (rs.next()) current = rs.getString(1);
			}
			String stored = current;
			for (ActiveObjectsUpgradeTask task : tasks) {
				if (stored != null && task.getModelVersion().compareTo(com.atlassian.activeobjects.external.ModelVersion.valueOf(stored)) <= 0) {
					continue;
				}
				task.upgrade(com.atlassian.activeobjects.external.ModelVersion.valueOf(current == null ? "0" : current), ao);
				current = task.getModelVersion().toString();
				log.info("AO upgrade task {} done", task.getClass().getSimpleName());
			}
			if (current != null) {
				statement.execute("DELETE FROM host_ao_model_version");
				try (var insert = connection.prepareStatement("INSERT INTO host_ao_model_version VALUES (?)")) {
					insert.setString(1, current);
					insert.executeUpdate();
				}
			}
		}
	}

	/** A REST module: the given resources and the plug-in's @Provider classes, with JSON through Jackson. */
	private DefaultResourceConfig resources(Collection<Object> resources) throws ClassNotFoundException {
		DefaultResourceConfig config = new DefaultResourceConfig();
		config.getSingletons().addAll(resources);
		for (Object provider : scan(new AnnotationTypeFilter(Provider.class), "com.lantetia.apps")) {
			if (provider instanceof ResourceFilterFactory) {
				config.getResourceFilterFactories().add(provider);
			} else {
				config.getSingletons().add(provider);
			}
		}
		config.getSingletons().add(new Json());
		config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
		return config;
	}

	/** Builds the plug-in's classes that the filter admits, wired from the plug-in's context: the REST module's own and the AO upgrade tasks. */
	private List<Object> scan(TypeFilter filter, String basePackage) throws ClassNotFoundException {
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(filter);
		List<Object> built = new ArrayList<>();
		for (var definition : scanner.findCandidateComponents(basePackage)) {
			built.add(context.getAutowireCapableBeanFactory().createBean(Class.forName(definition.getBeanClassName())));
		}
		return built;
	}

	/** The host's sign-in: HTTP basic against the stand-in's users; the user is the request's logged-in user. */
	private Filter signIn() {
		UserManager users = context.getBean(UserManager.class);
		JiraAuthenticationContext authentication = context.getBean(JiraAuthenticationContext.class);
		return new Filter() {
			@Override
			public void init(FilterConfig config) {
			}

			@Override
			public void destroy() {
			}

			@Override
			public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
				ApplicationUser user = null;
				String header = ((HttpServletRequest) request).getHeader("Authorization");
				if (header != null && header.startsWith("Basic ")) {
					String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
					user = pair.length == 2 && users.checkPassword(pair[0], pair[1]) ? users.getUserByName(pair[0]) : null;
					if (user == null) {
						((HttpServletResponse) response).sendError(401);
						return;
					}
				}
				authentication.setLoggedInUser(user);
				try {
					chain.doFilter(request, response);
				} finally {
					authentication.setLoggedInUser(null);
				}
			}
		};
	}

	/** The REST module's JSON: request and response bodies that are not plain strings, through Jackson. */
	@Provider
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public static class Json implements MessageBodyReader<Object>, MessageBodyWriter<Object> {
		private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		@Override
		public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
			return type != String.class;
		}

		@Override
		public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
				MultivaluedMap<String, String> headers, InputStream entity) throws IOException {
			return mapper.readValue(entity, mapper.constructType(genericType));
		}

		@Override
		public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
			return type != String.class;
		}

		@Override
		public long getSize(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
			return -1;
		}

		@Override
		public void writeTo(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
				MultivaluedMap<String, Object> headers, OutputStream entity) throws IOException {
			mapper.writeValue(entity, value);
		}
	}
}
