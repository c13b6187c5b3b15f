/*
 * Creates DataManager instances, either from its EntityManagerFactory or from a supplied
 * EntityManager. Every manager gets the same inner listener. That listener forwards each persist,
 * merge and remove event to the registered listeners. On open and close it also starts and stops
 * the timeout tracking in DataManagerAdapterDebugger. close marks the factory closed, closes the
 * EntityManagerFactory and stops the tracking timer.
 */
package com.altevel.utils.jpa;

import java.util.ArrayList;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

public class DataManagerFactory {
	private boolean open = true;
	private final ArrayList<DataManagerListener> listeners = new ArrayList<DataManagerListener>();
	/**
	 * The dispatcher iterates the live listeners list at event time, so a listener added later
	 * also sees events of managers that are already open.
	 */
	private final DataManagerListener listener = new DataManagerAdapter() {
		@Override
		public void onBeforePersist(DataManager manager, Object object) {
			for (DataManagerListener listener : listeners) {
				listener.onBeforePersist(manager, object);
			}
		}

		@Override
		public void onAfterPersist(DataManager manager, Object object) {
			for (DataManagerListener listener : listeners) {
				listener.onAfterPersist(manager, object);
			}
		}

		@Override
		public void onBeforeMerge(DataManager manager, Object object) {
			for (DataManagerListener listener : listeners) {
				listener.onBeforeMerge(manager, object);
			}
		}

		@Override
		public void onAfterMerge(DataManager manager, Object object) {
			for (DataManagerListener listener : listeners) {
				listener.onAfterMerge(manager, object);
			}
		}

		@Override
		public void onBeforeRemove(DataManager manager, Object object) {
			for (DataManagerListener listener : listeners) {
				listener.onBeforeRemove(manager, object);
			}
		}

		@Override
		public void onAfterRemove(DataManager manager, Object object) {
			for (DataManagerListener listener : listeners) {
				listener.onAfterRemove(manager, object);
			}
		}

		@Override
		public void onOpen(DataManager manager) {
			// Tracking starts before listeners hear onOpen, while in onClose it stops only after
			// they have been notified.
			DataManagerAdapterDebugger.open(manager);
			
			for (DataManagerListener listener : listeners) {
				// Plain DataManagerListener instances have no open or close events and are skipped
				// here.
				if (listener instanceof DataManagerListener2) {
					((DataManagerListener2)listener).onOpen(manager);
				}
			}
		}
		
		@Override
		public void onClose(DataManager manager) {
			for (DataManagerListener listener : listeners) {
				if (listener instanceof DataManagerListener2) {
					((DataManagerListener2)listener).onClose(manager);
				}
			}
			DataManagerAdapterDebugger.close(manager);
		}
	};

	private final EntityManagerFactory emf;

	public DataManagerFactory() {
		// With no EntityManagerFactory, managers must come from getDataManager(EntityManager), and
		// close has no factory to close.
		this(null);
	}

	public DataManagerFactory(EntityManagerFactory emf) {
		this.emf = emf;
	}

	public void setListeners(DataManagerListener ... listeners) {
		for (DataManagerListener listener : listeners) {
			addListener(listener);
		}
	}

	public void addListener(DataManagerListener listener) {
		// An equal listener already in the list is ignored, so adding the same listener twice
		// still delivers each event once.
		if (!this.listeners.contains(listener) ) {
			this.listeners.add(listener);
		}
	}

	public void removeListener(DataManagerListener listener) {
		this.listeners.remove(listener);
	}

	public DataManager getDataManager() {
		return getDataManager(emf.createEntityManager());
	}

	public DataManager getDataManager(EntityManager manager) {
		if (!open) {
			// After close, no manager is handed out, even when the caller supplies its own
			// EntityManager.
			throw new RuntimeException("Factiory is closed");
		}

		DataManager man = DataManagerBody.getDataManager(manager, listener);
		// The inner listener is always a DataManagerListener2, so every new manager triggers
		// onOpen and with it timeout tracking.
		if (listener != null && listener instanceof DataManagerListener2) {
			((DataManagerListener2)listener).onOpen(man);
		}
		
		return man;
	}

	public void close(){
		open = false;

		if (emf != null) {
			emf.close();
		}
		DataManagerAdapterDebugger.destroy();
	}
}
