-- Database meltaza of the SMSC, its USSD services and reports (MariaDB)

CREATE TABLE IF NOT EXISTS vasServiceProviders (
	vasServiceProviderId VARCHAR(16) NOT NULL,
	vasServiceProviderPassword VARCHAR(9) NOT NULL,
	shortCode VARCHAR(21) NOT NULL,
	PRIMARY KEY (shortCode)
);

CREATE TABLE IF NOT EXISTS dataBundlePrices (
	bundleId INT NOT NULL,
	isTest BOOLEAN NOT NULL DEFAULT FALSE,
	bundleNarration VARCHAR(160),
	bundleNarrationSMS VARCHAR(160),
	bundlePrice DECIMAL(10,2),
	bundleSize INT,
	dataRate DECIMAL(10,2),
	debit DECIMAL(10,2),
	credit DECIMAL(10,2),
	PRIMARY KEY (bundleId, isTest)
);

CREATE TABLE IF NOT EXISTS transactions (
	id BIGINT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(40),
	dateCreated DATETIME NOT NULL,
	msisdn VARCHAR(20),
	bundleId VARCHAR(160),
	txnType VARCHAR(40) NOT NULL,
	amount DECIMAL(10,2) NULL,
	narrative VARCHAR(255),
	PRIMARY KEY (id),
	KEY (txnType, dateCreated)
);

CREATE TABLE IF NOT EXISTS ussdServices (
	shortCode VARCHAR(21) NOT NULL,
	serviceId VARCHAR(40) NOT NULL,
	PRIMARY KEY (shortCode)
);

CREATE TABLE IF NOT EXISTS ussdSessions (
	dateCreated DATETIME NOT NULL,
	dateClosed DATETIME NULL,
	status VARCHAR(10) NOT NULL,
	mobileNumber VARCHAR(20) NOT NULL,
	shortCode VARCHAR(21) NOT NULL,
	sessionId VARCHAR(40) NOT NULL,
	serviceId VARCHAR(40),
	responseCounter INT NOT NULL,
	noOfResponses INT NOT NULL,
	PRIMARY KEY (mobileNumber, shortCode, sessionId)
);

CREATE TABLE IF NOT EXISTS ussdAnswers (
	dateAnswered DATETIME NOT NULL,
	mobileNumber VARCHAR(20) NOT NULL,
	shortCode VARCHAR(21) NOT NULL,
	serviceId VARCHAR(40),
	sessionId VARCHAR(40) NOT NULL,
	responseId INT NOT NULL,
	answer VARCHAR(255),
	status VARCHAR(10),
	KEY (mobileNumber, sessionId, responseId)
);
