package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.WatcherConverterConfig;
import com.lantetia.apps.persistence.entity.watcher.Watcher;
import com.lantetia.apps.server.persistence.entity.watcher.WatcherEntity;
import com.lantetia.apps.vo.watcher.WatcherVo;

import java.util.ArrayList;
import java.util.List;

/*
 * Implements the Watcher Converter API. The class converts WatcherEntity to
 * WatcherVo depending on converter config input.
 * 
 */
public class WatcherConverter {

	/**
	 * Static helper class only; the private constructor stops instances from being created.
	 */
	private WatcherConverter() {
	}
	/**
	 * Converts watcher Entity to Vo object
	 * 
	 * @param watcher
	 *            Watcher Entity
	 * @param watcherConverterConfig
	 *            WatcherEntityConverter Config
	 * @return WatcherVo
	 */
	public static WatcherVo toWatcherImpl(final WatcherEntity watcher,
			final WatcherConverterConfig watcherConverterConfig) {

		// Unlike the view converter, a null watcher gives an empty WatcherVo, never null.
		final WatcherVo watcherVo = new WatcherVo();
		if (null == watcher) {
			return watcherVo;
		}
		if (null != watcher.getCreatedBy()) {
			watcherVo.setCreatedBy(watcher.getCreatedBy());
		}

		if (null != watcher.getCreated()) {
			watcherVo.setCreated(watcher.getCreated());
		}

		if (null != watcher.getModifiedBy()) {
			watcherVo.setModifiedBy(watcher.getModifiedBy());
		}

		if (null != watcher.getModified()) {
			watcherVo.setModified(watcher.getModified());
		}

		if (null != watcher.getId()) {
			watcherVo.setId(watcher.getId());
		}

		// The user is converted only when a user config is given; a null watcherConverterConfig
		// throws here for any non-null watcher.
		if (null != watcherConverterConfig.getUserConverterConfig() && watcher.getUser() != null) {
			watcherVo.setUser(UserConverter.userEntityToVo(watcher.getUser(),
					watcherConverterConfig.getUserConverterConfig()));
		}

		if (null != watcher.getType()) {
			watcherVo.setType(watcher.getType());
		}

		if (null != watcher.getEntityId()) {
			watcherVo.setEntityId(watcher.getEntityId());
		}
		return watcherVo;
	}

	/**
	 * Converts array of WatcherEntity to list of WatcherVo objects
	 * 
	 * @param watchersEntity
	 *            Array of watcher entity
	 * @param watcherConverterConfig
	 *            Watcher Entity converter config
	 * @return List of Watchers
	 */
	public static List<Watcher> toWatcherImplCollection(final WatcherEntity[] watchersEntity,
			final WatcherConverterConfig watcherConverterConfig) {
		// A null array gives an empty mutable list rather than null.
		if (null == watchersEntity) {
			return new ArrayList<>();
		}
		// One WatcherVo per array slot, so null slots become empty objects.
		final List<Watcher> watcherList = new ArrayList<>(watchersEntity.length);
		for (WatcherEntity watcherEntity : watchersEntity) {
			watcherList.add(toWatcherImpl(watcherEntity, watcherConverterConfig));
		}
		return watcherList;
	}

}
