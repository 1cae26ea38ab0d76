/*
 * Loads the event module's settings, builds the pluggable producer and consumer, and keeps routing
 * tables refreshed from a remote manager. One private instance, created when the class
 * initializes, fills built-in defaults and starts a daemon timer. Settings come from a properties
 * file found by system property, then environment variable, then classpath, with defaults covering
 * blank keys. Each timer run posts the cluster code to the manager URL and replaces the node and
 * listener maps from the JSON reply, which getCustomers and getPlugins read by source ID plus
 * event type.
 */
package com.galnovex.iuap.event.common;

import com.alibaba.fastjson.JSONObject;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventConfigUtil {

	/**
	 * Checks the loaded file first; a blank or missing value falls back to the built-in default,
	 * and if that is blank too the key is reported as unconfigured. Example: msg.producer absent
	 * from the file yields the default producer class, while event.manager.url has no default and
	 * throws.
	 */
	public static String getPropertie(String key) throws BusinessException {
		Properties prop = eventUtil.getConfig();
		String value = prop.getProperty(key);
		if (StringUtils.isBlank(value)) {
			value = eventUtil.defaultMap.get(key);
			if (StringUtils.isBlank(value) == false) {
				return value;
			} else {
				throw new BusinessException(key + "未配置，请检查配置文件");
			}
		} else {
			return value;
		}
	}

	/**
	 * Creates a new consumer on every call, so a caller that needs a single consumer must keep it,
	 * as EventDispatcher does.
	 */
	public static ICustomer getCustomer() throws BusinessException {
		return (ICustomer) getInstance(getPropertie(MSG_CUSTOMER));
	}

	public static IProducer getProducer() throws BusinessException {
		// The volatile field lets later calls return the cached producer without locking, and the
		// recheck under the class lock stops two threads from each creating one.
		if (eventUtil.producer == null) {
			synchronized (EventConfigUtil.class) {
				if (eventUtil.producer == null) {
					// 第一次使用
					eventUtil.producer = (IProducer) getInstance(getPropertie(MSG_PRODUCER));
				}
			}
		}
		return eventUtil.producer;
	}

	public static String[] getCustomers(BusinessEvent businessEvent) {
		// Returns null both before the first successful refresh and when the table has no entry
		// for the event's key.
		return nodeMap == null ? null : nodeMap.get(getKey(businessEvent));
	}

	private static String getKey(BusinessEvent businessEvent) {
		// Plain concatenation, e.g. source "order" and type "created" give "ordercreated", so the
		// manager's JSON keys must use the same joined form.
		return businessEvent.getSourceID() + businessEvent.getEventType();
	}

	public static String[] getPlugins(BusinessEvent businessEvent) {
		return listenerMap == null ? null : listenerMap.get(getKey(businessEvent));
	}

	/**
	 * Uses the class's public no-argument constructor. Reflection failures are rewrapped with the
	 * original as cause, and the caller's cast fails if the class has the wrong type.
	 */
	private static Object getInstance(String className)
			throws BusinessException {
		try {
			return Class.forName(className).newInstance();
		} catch (InstantiationException e) {
			throw new BusinessException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new BusinessException(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new BusinessException(e.getMessage(), e);
		}
	}

	private Properties getConfig() throws BusinessException {
		// Loaded on first use and then kept. The lock and recheck let only one thread load it, and
		// prop is assigned only after loading finishes, so other threads never see a half-filled
		// Properties.
		if (prop == null) {
			synchronized (eventUtil) {
				if (prop == null) {
					Properties loaded = new Properties();
					// 加载配置文件
					String filePath = System
							.getProperty("event-mqConfig-filePath");
					// The system property wins over an environment variable of the same name.
					if (filePath == null) {
						filePath = System.getenv().get(
								"event-mqConfig-filePath");
					}
					if (filePath == null) {
						try {
							loaded.load(EventConfigUtil.class
									.getResourceAsStream("/eventConfig.properties"));
						} catch (IOException e) {
							logger.error(e.getMessage(), e);
							throw new BusinessException("未找到配置文件:eventConfig.properties");
						}
					} else {
						// try-with-resources closes the file even when load fails.
						try (FileInputStream in = new FileInputStream(filePath)) {
							loaded.load(in);
						} catch (IOException e) {
							logger.error(e.getMessage(), e);
							throw new BusinessException("未找到配置文件" + filePath);
						}
					}
					prop = loaded;
				}

			}
		}
		return prop;
	}

	/**
	 * Runs once, while the static eventUtil field initializes. Host, port, credentials and the
	 * manager URL get no default, so getPropertie throws for them unless the file sets them.
	 */
	private EventConfigUtil() {
		defaultMap.put(MQ_ISLOCAL, "true");
		defaultMap.put(MQ_DURABLE, "true");
		defaultMap.put(MQ_CUSTOMER_NUM, "1");

		defaultMap.put(MSG_CUSTOMER,
				"com.galnovex.iuap.event.common.rabbitmq.CustomerRabbitmqImpl");
		defaultMap.put(MSG_PRODUCER,
				"com.galnovex.iuap.event.common.rabbitmq.ProducerRabbitmqImpl");
		defaultMap.put(MSG_CLUSTER_CODE, "ANONYMOUS_CLUSTER");

		initTimer();
	}

	/**
	 * 获取配置数据
	 * 
	 * @param data
	 */
	@SuppressWarnings("unchecked")
	private void refreshData(String data) {
		// Expects an object with a boolean success plus node and event objects that map routing
		// keys to string arrays. If success is false, the current maps are kept. If the flag is
		// missing, unboxing null throws, and the timer task catches and logs that.
		JSONObject topData = JSONObject.parseObject(data);
		boolean success = topData.getBoolean("success");
		if (success == false) {
			logger.error("parse config data, success flag is fail");
			return;
		}
		// Each table is swapped in whole through a volatile field, but the two are set one after
		// the other, so a reader may briefly see a new node map alongside the old listener map.
		nodeMap = convert(topData.getString("node"));
		listenerMap = convert(topData.getString("event"));
	}

	/**
	 * Each value makes a round trip through a JSON string to become a String[]. A null value maps
	 * to an empty array, so {"s1created":["n1","n2"],"s2x":null} gives arrays of length 2 and 0,
	 * while a key that is absent yields null from the getters.
	 */
	private Map<String, String[]> convert(String data) {
		Map<String, Object> resultMap = JSONObject.parseObject(data,
				HashMap.class);
		Iterator<String> it = resultMap.keySet().iterator();
		Map<String, String[]> result = new HashMap<String, String[]>();
		String key;
		Object value;
		while (it.hasNext()) {
			key = it.next();
			value = resultMap.get(key);
			if (value == null) {
				result.put(key, new String[] {});
				continue;
			}
			result.put(key,
					JSONObject.parseObject(JSONObject.toJSONString(value),
							String[].class));
		}
		return result;
	}

	/**
	 * Routing tables from the manager, null until the first successful refresh and read without
	 * locking.
	 */
	private static volatile Map<String, String[]> nodeMap = null;
	private static volatile Map<String, String[]> listenerMap = null;

	
	
	public static final String MQ_ISLOCAL = "mq.isLocal";

	public static final String MQ_HOST = "mq.host";

	public static final String MQ_PORT = "mq.port";

	public static final String MQ_ADDRESS = "mq.address";

	public static final String MQ_MAXTOTAL = "mq.maxtotal";

	public static final String MQ_MAXWAIT = "mq.maxwait";

	public static final String MQ_MAXIDLE = "mq.maxidle";

	public static final String MQ_MINIDLE = "mq.minidle";

	public static final String MQ_SOFTMINEVICTABLEIDLETIMEMILLIS = "mq.softminevictableidletimemillis";

	public static final String TIMEBETWEENEVICTABLEIDLETIMEMILLIS = "mq.timebetweenevictionrunsmillis";

	public static final String MQ_USERNAME = "mq.username";

	public static final String MQ_PASSWORD = "mq.password";

	public static final String MQ_DURABLE = "mq.durable";

	public static final String MQ_CUSTOMER_NUM = "mq.customerNum";

	public static final String MSG_CUSTOMER = "msg.customer";

	public static final String MSG_PRODUCER = "msg.producer";

	public static final String MSG_CLUSTER_CODE = "msg.clusterCode";

	public static final String EVENT_MANAGER_URL = "event.manager.url";

	/**
	 * Created on first use by getProducer and then shared by every sender.
	 */
	private volatile IProducer producer;

	private void initTimer() {
		// A daemon timer, so polling does not keep the JVM alive.
		Timer timer = new Timer(true);
		// First poll after 1000 ms, then every 60,000 ms.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				String result = null;
				try {
					// A BusinessException here, such as a missing manager URL, is logged and
					// leaves result null, so this run is skipped and the timer keeps firing.
					result = getRequestResult();
				} catch (BusinessException e) {
					logger.error(e.getMessage(), e);
				}
				logger.debug("Receive new config info:" + result);
				if (result != null) {
					// Runtime failures such as malformed JSON are caught because an exception
					// escaping run would end the Timer's thread and stop all later refreshes.
					try {
						refreshData(result);
					} catch (RuntimeException e) {
						logger.error(e.getMessage(), e);
					}
				}
			}

		}, 1000, 60 * 1000);

	}

	private String getRequestResult() throws BusinessException {
		// Both settings are read on every poll; the cluster code falls back to its default, the
		// manager URL does not.
		String nodeCode = getPropertie(MSG_CLUSTER_CODE);
		String managerUrl = getPropertie(EVENT_MANAGER_URL);
		// 设定报文头
		// POST 请求
		DataOutputStream dos = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			// URL encoding leaves ASCII only, so Content-Length counts bytes.
			String requestData = "nodeCode=" + URLEncoder.encode(nodeCode, "UTF-8");
			URL url = new URL(managerUrl);
			URLConnection uc = url.openConnection();
			uc.setDoOutput(true);
			uc.setUseCaches(false);
			uc.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			uc.setRequestProperty("Content-Length",
					String.valueOf(requestData.length()));
			HttpURLConnection hc = (HttpURLConnection) uc;
			hc.setRequestMethod("POST");

			// 发送POST请求
			os = hc.getOutputStream();
			dos = new DataOutputStream(os);
			dos.writeBytes(requestData);
			dos.flush();

			// 获取响应信息
			StringBuilder response = new StringBuilder();
			is = hc.getInputStream();
			int ch;
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			while ((ch = reader.read()) != -1) {
				response.append((char) ch);
			}
			return response.toString();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			// Each stream is closed in its own try, so one failing close does not prevent the
			// others.
			if (dos != null)
				try {
					dos.close();
				} catch (IOException e) {
					logger.error("获取配置信息，关闭流", e);
				}
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
					logger.error("获取配置信息，关闭流", e);
				}
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					logger.error("获取配置信息，关闭流", e);
				}
		}
		return null;
	}

	/**
	 * Created during class initialization, so the first call to any static method here also starts
	 * the polling timer.
	 */
	private static EventConfigUtil eventUtil = new EventConfigUtil();

	private Logger logger = LoggerFactory.getLogger(EventConfigUtil.class);

	private volatile Properties prop;

	/**
	 * Fallbacks that getPropertie uses when the file leaves a key blank, filled only by the
	 * constructor.
	 */
	private Map<String, String> defaultMap = new HashMap<String, String>();
}
