/*
 * Sends type changes, document deletion and parent/child link changes to readRepo alone, so these
 * writes never reach writeRepo, while every other operation keeps the routing inherited from
 * ReadWriteCompositeTrackerRepository.
 */
package io.toro.martini.tracker;

import io.toro.martini.tracker.Document.Type;

/**
 * Read/write composite tracker repository. This repository traces via DB and JMS, but read
 * operations are delegated to the DB tracer.
 */
final class MartiniTrackerRepository extends ReadWriteCompositeTrackerRepository {

	/**
	 * In TrackerBeanConfig, readRepo is the Hibernate repository and writeRepo is the JMS
	 * repository, so each override below persists straight to the database.
	 */
	MartiniTrackerRepository(TrackerRepository readRepo, TrackerRepository writeRepo) {
		super(readRepo, writeRepo);
	}

	@Override
	public void saveType(Type type) {
		readRepo.saveType(type);
	}

	@Override
	public boolean deleteType(String documentTypeId) {
		return readRepo.deleteType(documentTypeId);
	}

	@Override
	public boolean deleteDocumentByInternalId(String documentInternalId) {
		return readRepo.deleteDocumentByInternalId(documentInternalId);
	}

	@Override
	public void addParent(String documentInternalId, String parentDocumentInternalId) {
		readRepo.addParent(documentInternalId, parentDocumentInternalId);

	}

	@Override
	public boolean removeParent(String documentInternalId, String parentDocumentInternalId) {
		return readRepo.removeParent(documentInternalId, parentDocumentInternalId);
	}

	@Override
	public void addChild(String documentInternalId, String childDocumentInternalId) {
		readRepo.addChild(documentInternalId, childDocumentInternalId);

	}

	@Override
	public boolean removeChild(String documentInternalId, String childDocumentInternalId) {
		return readRepo.removeChild(documentInternalId, childDocumentInternalId);
	}

}
