/*
 * Keeps one commons-pool pool of RabbitMQ channels per queue name, built on the first get for that
 * name from limits read through EventConfigUtil. Callers borrow with get and must hand the same
 * channel back with release under the same queue name, since the map is the only route back to its
 * pool.
 */
package com.galnovex.iuap.event.common.rabbitmq;

import com.rabbitmq.client.Channel;
import com.galnovex.iuap.event.common.EventConfigUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * RabbitMQ通道池
 *
 */
public class ChannelPool {

	private static Map<String, GenericObjectPool<Channel>> poolMap = new ConcurrentHashMap<String, GenericObjectPool<Channel>>();
	private static Object lockObj = new Object();

	public static Channel get(String queueName) throws Exception {
		GenericObjectPool<Channel> pool = poolMap.get(queueName);
		if (pool == null) {
			// Double-checked creation: the unlocked read is the fast path, and the recheck under
			// the lock keeps two threads from building two pools for one queue.
			synchronized (lockObj) {
				pool = poolMap.get(queueName);
				if (pool == null) {
					// 创建对象池
					GenericObjectPoolConfig conf = new GenericObjectPoolConfig();
					// Each setting is parsed with valueOf, so a missing or non-numeric property
					// throws here and no pool is stored for the queue.
					conf.setMaxTotal(Integer.valueOf(EventConfigUtil.getPropertie(EventConfigUtil.MQ_MAXTOTAL)));// 最大实例总数
					conf.setMaxWaitMillis(Long.valueOf(EventConfigUtil.getPropertie(EventConfigUtil.MQ_MAXWAIT)));// 最大获取等待时间
					conf.setMaxIdle(Integer.valueOf(EventConfigUtil.getPropertie(EventConfigUtil.MQ_MAXIDLE)));// 最大空闲数
					conf.setMinIdle(Integer.valueOf(EventConfigUtil.getPropertie(EventConfigUtil.MQ_MINIDLE)));// 最小空闲数
					conf.setSoftMinEvictableIdleTimeMillis(
							Long.valueOf(EventConfigUtil.getPropertie(EventConfigUtil.MQ_SOFTMINEVICTABLEIDLETIMEMILLIS)));// 池中的最小空闲时间 (毫秒)
					conf.setTimeBetweenEvictionRunsMillis(
							Long.valueOf(EventConfigUtil.getPropertie(EventConfigUtil.TIMEBETWEENEVICTABLEIDLETIMEMILLIS)));// 空闲对象的逐出扫描之间的时间（以毫秒为单位）
					pool = new GenericObjectPool<Channel>(new ChannelPoolFactory(queueName), conf);

					poolMap.put(queueName, pool);
				}
			}
		}

		return pool.borrowObject();
	}

	/**
	 * The queue name must be one already passed to get, so that a pool exists for it.
	 */
	public static void release(String queueName, Channel channel) {
		GenericObjectPool<Channel> pool = poolMap.get(queueName);
		pool.returnObject(channel);
	}
}
