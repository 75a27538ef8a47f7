-- Tables of the online code module itself (cloudstore_*, ecode_*). MySQL dialect; the launcher runs this on first start.
-- ids: 32-hex uuid strings unless noted; dates VARCHAR(10) yyyy-MM-dd, times VARCHAR(8) HH:mm:ss; flags 'y'/'n'.
CREATE TABLE cloudstore_foldertype (id VARCHAR(64) PRIMARY KEY, name VARCHAR(500), parentid VARCHAR(64),
  shownum INT DEFAULT 0, flownum INT DEFAULT 0, creater INT, deleted INT DEFAULT 0, status VARCHAR(50),
  businessid VARCHAR(100), businesstype VARCHAR(50), officialplugin VARCHAR(10), allowrelease VARCHAR(10),
  cloudsharing VARCHAR(50), caseversion VARCHAR(100),
  createdate VARCHAR(10), createtime VARCHAR(8), modifydate VARCHAR(10), modifytime VARCHAR(8));
CREATE TABLE cloudstore_codefolder (id VARCHAR(64) PRIMARY KEY, name VARCHAR(500), parentid VARCHAR(64),
  foldertype VARCHAR(64), app_id VARCHAR(64), description VARCHAR(1000), creater INT, flownum INT DEFAULT 0,
  shownum INT DEFAULT 0, deleted INT DEFAULT 0, depth INT DEFAULT 0, status VARCHAR(50), type INT DEFAULT 0,
  viewattr INT DEFAULT 2, version INT DEFAULT 0, attribute VARCHAR(50), sharemd VARCHAR(10), islocked VARCHAR(10),
  grand VARCHAR(10), develop VARCHAR(10), debugmode VARCHAR(10), allowrelease VARCHAR(10), cloudsharing VARCHAR(50),
  modifiedstatus VARCHAR(10), initialappid VARCHAR(64), caseversion VARCHAR(100), businessid VARCHAR(100),
  demoid INT, prestateorder FLOAT,
  createdate VARCHAR(10), createtime VARCHAR(8), modifydate VARCHAR(10), modifytime VARCHAR(8));
CREATE TABLE cloudstore_codesegment (id VARCHAR(64) PRIMARY KEY, folderid VARCHAR(64), rootfolder VARCHAR(64),
  name VARCHAR(500), fileextension VARCHAR(50), category VARCHAR(1000), creater INT, attachmentid INT DEFAULT 0,
  compiledid INT DEFAULT 0, version INT DEFAULT 1, flownum INT DEFAULT 0, deleted INT DEFAULT 0, status VARCHAR(50),
  type INT DEFAULT 0, viewattr INT DEFAULT 2, state VARCHAR(50), attribute VARCHAR(50), shownum INT DEFAULT 0,
  mergenum INT DEFAULT 0, impmodule TEXT, expmodule TEXT,
  createdate VARCHAR(10), createtime VARCHAR(8), modifydate VARCHAR(10), modifytime VARCHAR(8));
CREATE TABLE cloudstore_sourcecode (id INT PRIMARY KEY, content LONGTEXT, encrypted VARCHAR(10));
CREATE TABLE cloudstore_codebak (id INT, content LONGTEXT, encrypted VARCHAR(10));
CREATE TABLE cloudstore_codeversion (id VARCHAR(64) PRIMARY KEY, filecode VARCHAR(64), userid INT, name VARCHAR(500),
  attachmentid INT, compiledid INT, version INT, lastversion INT, operatingdate VARCHAR(10), operatingtime VARCHAR(8));
CREATE TABLE cloudstore_folderversion (id VARCHAR(64) PRIMARY KEY, folderid VARCHAR(64), appid VARCHAR(64), userid INT,
  datakey VARCHAR(4000), objecttype VARCHAR(50), operatetype VARCHAR(50), originname VARCHAR(500), newname VARCHAR(500),
  origincontent LONGTEXT, newcontent LONGTEXT, version INT DEFAULT 0, lastversion INT DEFAULT 0, restored VARCHAR(10),
  status VARCHAR(50), modifydate VARCHAR(10), modifytime VARCHAR(8));
CREATE TABLE cloudstore_ecodelog (id INT AUTO_INCREMENT PRIMARY KEY, objecttype VARCHAR(50), firstoperatetype VARCHAR(50),
  secondoperatetype VARCHAR(50), userid INT, clientip VARCHAR(100), serverip VARCHAR(100), appid VARCHAR(64),
  datakey VARCHAR(4000), origincontent LONGTEXT, newcontent LONGTEXT, version INT, oldversion INT, status VARCHAR(50),
  restored VARCHAR(10), modifydate VARCHAR(10), modifytime VARCHAR(8));
CREATE TABLE cloudstore_releaselog (id VARCHAR(64) PRIMARY KEY, folderid VARCHAR(64), userid INT, path VARCHAR(1000),
  deleted INT DEFAULT 0, createdate VARCHAR(10), createtime VARCHAR(8));
CREATE TABLE cloudstore_resource (id VARCHAR(64) PRIMARY KEY, parentid VARCHAR(64), name VARCHAR(500), extension VARCHAR(50),
  category VARCHAR(1000), route VARCHAR(1000), status VARCHAR(50), originid VARCHAR(64), flownum INT DEFAULT 0,
  shownum INT DEFAULT 0, attachid INT DEFAULT 0, filesize INT DEFAULT 0, creater INT, deleted INT DEFAULT 0,
  createdate VARCHAR(10), createtime VARCHAR(8), modifydate VARCHAR(10), modifytime VARCHAR(8));
CREATE TABLE cloudstore_ecodejar (id VARCHAR(64) PRIMARY KEY, appid VARCHAR(64), parentid VARCHAR(64), attachid INT,
  name VARCHAR(500), extension VARCHAR(20), md5 VARCHAR(64), pack VARCHAR(500), backuup INT DEFAULT 0, userid INT,
  status VARCHAR(50), deleted INT DEFAULT 0, createdate VARCHAR(10), createtime VARCHAR(8));
CREATE TABLE cloudstore_plugin (id VARCHAR(64) PRIMARY KEY, name VARCHAR(500), category VARCHAR(1000), datakey VARCHAR(4000),
  extension VARCHAR(20), status VARCHAR(50), host VARCHAR(100), modifydate VARCHAR(10), modifytime VARCHAR(8),
  operatingdate VARCHAR(10), operatingtime VARCHAR(8));
CREATE TABLE cloudstore_ecode (id VARCHAR(64) PRIMARY KEY, type VARCHAR(50), datakey VARCHAR(200), datavalue LONGTEXT,
  status VARCHAR(10));
CREATE TABLE cloudstore_ecodetoken (id VARCHAR(64) PRIMARY KEY, token VARCHAR(2000), loginid VARCHAR(100));
CREATE TABLE cloudstore_rsakey (id VARCHAR(64) PRIMARY KEY, publickey VARCHAR(4000), createdate VARCHAR(10), createtime VARCHAR(8));
CREATE TABLE cloudstore_customrelease (id INT PRIMARY KEY, path VARCHAR(1000), roottype VARCHAR(64), rootfolder VARCHAR(64),
  create_date VARCHAR(10), create_time VARCHAR(8));
CREATE TABLE cloudstore_permission (id INT AUTO_INCREMENT PRIMARY KEY, folderid VARCHAR(64), typeid VARCHAR(64),
  objectid VARCHAR(64), objecttype VARCHAR(20), permission VARCHAR(20), status VARCHAR(20));
CREATE TABLE cloudstore_appversion (id INT AUTO_INCREMENT PRIMARY KEY, appid VARCHAR(64), actiontype VARCHAR(50), userid INT,
  version INT, oldversion INT, fileid INT, filepath VARCHAR(1000), content LONGTEXT, clientip VARCHAR(100),
  serverip VARCHAR(100), status VARCHAR(50), restoreid INT, modifydate VARCHAR(10), modifytime VARCHAR(8));
CREATE TABLE cloudstore_authorized (id INT AUTO_INCREMENT PRIMARY KEY, authappid VARCHAR(64), realappid VARCHAR(4000),
  authtype VARCHAR(20), authcode VARCHAR(4000), cloudaccount VARCHAR(200), status VARCHAR(50),
  effective VARCHAR(10) DEFAULT 'y', createdate VARCHAR(10), createtime VARCHAR(8));
CREATE TABLE cloudstore_authlog (id INT AUTO_INCREMENT PRIMARY KEY, userid INT, demoid INT, ordernumber VARCHAR(100),
  appid VARCHAR(64), appname VARCHAR(500), realappid VARCHAR(4000), customerid VARCHAR(100), customername VARCHAR(500),
  cloudaccount VARCHAR(200), applicantid VARCHAR(100), applicantname VARCHAR(200), applicantdepart VARCHAR(200),
  applicantsub VARCHAR(200), license TEXT, applytype VARCHAR(50), applystatus VARCHAR(50), requestid VARCHAR(100),
  authcode TEXT, description TEXT, operatetype VARCHAR(50), createdate VARCHAR(10), createtime VARCHAR(8),
  modifydate VARCHAR(10), modifytime VARCHAR(8));
CREATE TABLE cloudstore_applylist (id INT AUTO_INCREMENT PRIMARY KEY, appid VARCHAR(64), customerid VARCHAR(100),
  applytype VARCHAR(50), authcode TEXT);
CREATE TABLE cloudstore_module_ref (id INT AUTO_INCREMENT PRIMARY KEY, refid VARCHAR(100), appid VARCHAR(64),
  demotype VARCHAR(50), upload VARCHAR(10) DEFAULT 'n');
CREATE TABLE cloudstore_portal_rel (id INT AUTO_INCREMENT PRIMARY KEY, refid INT, appid VARCHAR(64));
CREATE TABLE cloudstore_edesign (id INT PRIMARY KEY, component_id VARCHAR(100), app_id VARCHAR(64), creater INT,
  deleted VARCHAR(10) DEFAULT 'n', create_date VARCHAR(10), create_time VARCHAR(8));
CREATE TABLE cloudstore_edesign_version (id INT PRIMARY KEY, main_id INT, app_id VARCHAR(64), user_id INT, name VARCHAR(500),
  flow_num INT DEFAULT 0, client_ip VARCHAR(100), description TEXT, version INT, last_version INT, in_use VARCHAR(10),
  batch FLOAT, default_style VARCHAR(10) DEFAULT 'n', effective_global VARCHAR(10), code_json LONGTEXT,
  release_code TEXT, deleted VARCHAR(10) DEFAULT 'n', modify_date VARCHAR(10), modify_time VARCHAR(8));
CREATE TABLE cloudstore_edesign_scope (id INT PRIMARY KEY, main_id INT, app_id VARCHAR(64), user_id INT, obj_id INT,
  obj_type VARCHAR(20), include_subordinate VARCHAR(10), sec_level_min INT, sec_level_max INT, role_job_level INT,
  job_dep_sub_id INT, modify_date VARCHAR(10), modify_time VARCHAR(8));
CREATE TABLE cloudstore_edesign_log (id INT PRIMARY KEY, main_id INT, app_id VARCHAR(64), obj_id INT, obj_type VARCHAR(100),
  client_ip VARCHAR(100), operate_type VARCHAR(50), origin_content LONGTEXT, new_content LONGTEXT,
  modify_date VARCHAR(10), modify_time VARCHAR(8));
CREATE TABLE ecode_init_version (id INT PRIMARY KEY, user_id INT, version INT);
-- legacy reference tables (elestylelib has elename instead of refid)
CREATE TABLE cloudstore_wfbill_ref (refid VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
CREATE TABLE cloudstore_portal_ref (refid VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
CREATE TABLE cloudstore_docmou_ref (refid VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
CREATE TABLE cloudstore_dataapp_ref (refid VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
CREATE TABLE cloudstore_datareport_ref (refid VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
CREATE TABLE cloudstore_loginportal_ref (refid VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
CREATE TABLE cloudstore_mobileapp_ref (refid VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
CREATE TABLE cloudstore_mobileapi_ref (refid VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
CREATE TABLE cloudstore_mobilefunc_ref (refid VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
CREATE TABLE cloudstore_mobiletemp_ref (refid VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
CREATE TABLE cloudstore_mobileskin_ref (refid VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
CREATE TABLE cloudstore_formmode_ref (refid VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
CREATE TABLE cloudstore_formmodeapp_ref (refid VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
CREATE TABLE cloudstore_formmodescene_ref (refid VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
CREATE TABLE cloudstore_elementlib_ref (refid VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
CREATE TABLE cloudstore_formtemplate_ref (refid VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
CREATE TABLE cloudstore_elestylelib_ref (elename VARCHAR(100), appid VARCHAR(64), upload VARCHAR(10));
-- legacy attachment backup (com.pritavel.dev.service.TableDao, written by dao.EcodeFileDao): one JSON of
-- attachment id -> content per server MAC address; SourceCodeDao.recoverFromOldBackup moves it to cloudstore_sourcecode
CREATE TABLE cloudstore_ecodefile (id VARCHAR(64) PRIMARY KEY, macaddress VARCHAR(100), datavalue LONGTEXT,
  modifydate VARCHAR(10), modifytime VARCHAR(8));
