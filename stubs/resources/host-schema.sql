-- Tables of the host platform that the module reads or writes (stand-in shapes: only the columns in use). MySQL dialect.
-- Seed rows are in host-seed.sql. The launcher runs this file, then host-seed.sql, after ecode-schema.sql.
--
-- People, passwords, roles and rights (what the sign-in stand-in and HrmUserVarify/CheckUserRight read):
--   hrmresourcemanager(id, loginid, password, lastname, status)  system administrators; id 1 'sysadmin'
--   hrmresource(id, loginid, password, lastname, departmentid, subcompanyid1, jobtitle, seclevel, status, ...)  other people
--   password holds the plain sign-in password ('1' for every seed user)
--   hrmroles(id, rolesmark, rolesname)
--   hrmrolemembers(roleid, resourceid, rolelevel)            a person (hrmresource.id) in a role
--   systemrightroles(rightid, roleid, rolelevel)             a right held by a role
--   systemrights(id, rightdetail, rightname)                 rightdetail = the right key, e.g. 'CodingOnline:Front-end'
--   user u holds key k  <=>  u = 1 (sysadmin holds every right), or a row of
--     systemrights r join systemrightroles s on s.rightid = r.id join hrmrolemembers m on m.roleid = s.roleid
--     where r.rightdetail = k and m.resourceid = u
--   systemrightroles stays empty for rightid 2531 (the module's admin list); rightid 2398 = CodingOnline:Front-end (coding staff list)
-- Attachments: imagefile(imagefileid, imagefilename, imagefiletype, filesize, filerealpath = absolute path of the bytes)
CREATE TABLE hrmresource (id INT PRIMARY KEY, loginid VARCHAR(100), password VARCHAR(100), lastname VARCHAR(200),
  sex VARCHAR(10), birthday VARCHAR(10), mobile VARCHAR(50), email VARCHAR(200), departmentid INT, subcompanyid1 INT,
  jobtitle INT, managerid INT, seclevel INT DEFAULT 10, status INT DEFAULT 1, systemlanguage INT DEFAULT 7);
CREATE TABLE hrmresourcemanager (id INT PRIMARY KEY, loginid VARCHAR(100), password VARCHAR(100), lastname VARCHAR(200),
  status INT DEFAULT 1, systemlanguage INT DEFAULT 7);
CREATE TABLE hrmresourcevirtual (id INT AUTO_INCREMENT PRIMARY KEY, resourceid INT, managerid VARCHAR(100), managerstr VARCHAR(1000));
CREATE TABLE hrmdepartment (id INT PRIMARY KEY, departmentname VARCHAR(200), departmentmark VARCHAR(200), subcompanyid1 INT, supdepid INT DEFAULT 0);
CREATE TABLE hrmsubcompany (id INT PRIMARY KEY, subcompanyname VARCHAR(200), supsubcomid INT DEFAULT 0);
CREATE TABLE hrmjobtitles (id INT PRIMARY KEY, jobtitlemark VARCHAR(200), jobtitlename VARCHAR(200));
CREATE TABLE hrmroles (id INT PRIMARY KEY, rolesmark VARCHAR(200), rolesname VARCHAR(200));
CREATE TABLE hrmrolemembers (id INT AUTO_INCREMENT PRIMARY KEY, roleid INT, resourceid INT, rolelevel INT DEFAULT 2);
CREATE TABLE systemrights (id INT PRIMARY KEY, rightdetail VARCHAR(200), rightname VARCHAR(200));
CREATE TABLE systemrightroles (id INT AUTO_INCREMENT PRIMARY KEY, rightid INT, roleid INT, rolelevel INT DEFAULT 2);
CREATE TABLE imagefile (imagefileid INT AUTO_INCREMENT PRIMARY KEY, imagefilename VARCHAR(500), imagefiletype VARCHAR(200),
  filesize INT, filerealpath VARCHAR(1000));
CREATE TABLE license (companyname VARCHAR(200), cversion VARCHAR(50), license TEXT);
CREATE TABLE schedulesetting (id INT AUTO_INCREMENT PRIMARY KEY, pointid VARCHAR(200), cronexpr VARCHAR(100), runstatus VARCHAR(10));
CREATE TABLE htmllabelinfo (indexid INT, labelname VARCHAR(1000), languageid INT);
-- ===== host: workflow, documents, portal, form mode, mobile =====
CREATE TABLE workflow_base (id INT AUTO_INCREMENT PRIMARY KEY, workflowname VARCHAR(500), workflowdesc VARCHAR(1000),
  workflowtype INT, subcompanyid INT, dsporder INT, formid INT, isbill VARCHAR(10));
CREATE TABLE workflow_bill (id INT PRIMARY KEY, namelabel INT, tablename VARCHAR(100), uuid VARCHAR(64));
CREATE TABLE workflow_billfield (id INT AUTO_INCREMENT PRIMARY KEY, billid INT, fieldname VARCHAR(100), fieldlabel INT,
  fielddbtype VARCHAR(100), fieldhtmltype VARCHAR(10), type INT, viewtype INT, dsporder FLOAT, detailtable VARCHAR(100),
  pubchilchoiceid INT, childfieldid INT, uuid VARCHAR(64));
CREATE TABLE workflow_billdetailtable (id INT AUTO_INCREMENT PRIMARY KEY, billid INT, tablename VARCHAR(100), orderid INT, uuid VARCHAR(64));
CREATE TABLE workflow_selectitem (id INT AUTO_INCREMENT PRIMARY KEY, fieldid INT, selectvalue INT, selectname VARCHAR(500), uuid VARCHAR(64));
CREATE TABLE workflow_formbase (id INT AUTO_INCREMENT PRIMARY KEY, formname VARCHAR(500));
CREATE TABLE workflow_initlayout (id INT AUTO_INCREMENT PRIMARY KEY, layoutname VARCHAR(500), type INT, formid INT, workflowid INT);
CREATE TABLE workflow_nodelink (id INT AUTO_INCREMENT PRIMARY KEY, workflowid INT, newconditioncn TEXT, newrule TEXT, rulerelationship VARCHAR(100));
CREATE TABLE workflow_exchange_log (id INT AUTO_INCREMENT PRIMARY KEY, batchcode VARCHAR(100));
CREATE TABLE workflow_exchange_uid (id INT AUTO_INCREMENT PRIMARY KEY, batchcode VARCHAR(100), groupvalue VARCHAR(100));
CREATE TABLE docmould (id INT AUTO_INCREMENT PRIMARY KEY, mouldname VARCHAR(500));
CREATE TABLE docseccategorymould (id INT AUTO_INCREMENT PRIMARY KEY, mouldid INT);
CREATE TABLE hp_grid_layout (id INT PRIMARY KEY, layout_type VARCHAR(50), layout_name VARCHAR(500), layout_title VARCHAR(500),
  layout_custom VARCHAR(10), layout_config TEXT, layout_uuid VARCHAR(64), layout_setting TEXT, layout_delete VARCHAR(10));
CREATE TABLE hpcustomshare (id INT AUTO_INCREMENT PRIMARY KEY, layout INT);
CREATE TABLE hpbaseelement (id VARCHAR(100) PRIMARY KEY, elementtype INT, title VARCHAR(500), custitle VARCHAR(500), perpage INT,
  linkmode INT, moreurl VARCHAR(500), elementdesc VARCHAR(1000), isuse INT, loginview INT, isbase INT, issystemelement INT);
CREATE TABLE hpbaseelementcustom (id INT AUTO_INCREMENT PRIMARY KEY, ebaseid VARCHAR(100));
CREATE TABLE hpmenustyle (styleid VARCHAR(200) PRIMARY KEY, menustylename VARCHAR(500), menustyledesc VARCHAR(1000),
  menustyletype VARCHAR(50), menustylecreater INT, menustylemodifyid INT, menustylelastdate VARCHAR(10),
  menustylelasttime VARCHAR(8), menustylecite VARCHAR(50));
CREATE TABLE systemtemplate (id INT AUTO_INCREMENT PRIMARY KEY, templatename VARCHAR(500), templatetitle VARCHAR(500),
  companyid INT, isopen VARCHAR(10), extendtempletid INT, skin VARCHAR(100), templatetype VARCHAR(50), theme_id VARCHAR(50));
CREATE TABLE systemlogintemplate (logintemplateid INT AUTO_INCREMENT PRIMARY KEY, logintemplatename VARCHAR(500),
  logintemplatetitle VARCHAR(500), templatetype VARCHAR(50), lasteditdate VARCHAR(10), isrememberpw VARCHAR(10),
  domainname VARCHAR(200), settingversion VARCHAR(10));
CREATE TABLE systemlogintemplateelement (id INT AUTO_INCREMENT PRIMARY KEY, logintemplateid INT, elementtype VARCHAR(50),
  showtype VARCHAR(50), content TEXT, ordersort VARCHAR(10));
CREATE TABLE modeinfo (id INT AUTO_INCREMENT PRIMARY KEY, formid INT, isdelete INT DEFAULT 0);
CREATE TABLE modetreefield (id INT AUTO_INCREMENT PRIMARY KEY, isdelete INT DEFAULT 0);
CREATE TABLE mode_scene_graph (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE mode_selectitempage (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), selectitemname VARCHAR(500));
CREATE TABLE mode_selectitempagedetail (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), mainid INT, pid INT, name VARCHAR(500));
CREATE TABLE mobilemode_api (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE mobileappbaseinfo (id INT AUTO_INCREMENT PRIMARY KEY, skin VARCHAR(100), isdelete INT DEFAULT 0);
-- ===== host data center: id + uuid + the columns the code names (real tables have many more) =====
CREATE TABLE edc_app (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), name VARCHAR(500), creator INT, isdeleted INT DEFAULT 0);
CREATE TABLE edc_app_group (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), groupname VARCHAR(500), creator INT,
  createdate VARCHAR(10), createtime VARCHAR(8), showsort INT, isdefault INT);
CREATE TABLE edc_apprightsetting (id INT AUTO_INCREMENT PRIMARY KEY, righttype INT, sharetype INT, relatedid VARCHAR(100),
  includesub INT, isrelatedcreator INT, showlevel INT, showlevel2 INT, maxcreatenum INT, createtype VARCHAR(100),
  rolelevel INT, joblevel INT, jobsubcompany VARCHAR(100), jobdepartment VARCHAR(100));
CREATE TABLE edc_path (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), name VARCHAR(500), appid INT);
CREATE TABLE edc_pathversions (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), pathid INT);
CREATE TABLE edc_node_v (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), pathid INT, parentid INT, sheetids TEXT);
CREATE TABLE edc_tasknode (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), taskid INT, parentid INT, sheetids TEXT);
CREATE TABLE edc_page (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), appid INT, name VARCHAR(500));
CREATE TABLE edc_pagesheet (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), pageid INT, name VARCHAR(500));
CREATE TABLE edc_formdetailprops (id INT AUTO_INCREMENT PRIMARY KEY, formid INT, bindingpath VARCHAR(500), rowcount INT);
CREATE TABLE edc_formfieldprop (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), mainid INT);
CREATE TABLE edc_form_fixedparse (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), formid INT);
CREATE TABLE edc_form_selrelate (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), formid INT);
CREATE TABLE edc_formcombine (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), formid INT);
CREATE TABLE edc_formcombinedetail (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), mainid INT, fieldid INT);
CREATE TABLE edc_form_page (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), formid INT);
CREATE TABLE edc_form_component (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), pageid INT, pid VARCHAR(64), config LONGTEXT);
CREATE TABLE edc_form_page_extendattr (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), pageid INT);
CREATE TABLE edc_impexp_log (id INT AUTO_INCREMENT PRIMARY KEY, appid TEXT);
CREATE TABLE edc_impexp_logdetail (id INT AUTO_INCREMENT PRIMARY KEY, logid INT, tablename VARCHAR(100), logtype VARCHAR(10),
  message TEXT, appid VARCHAR(100));
CREATE TABLE edc_reportsheet (id INT AUTO_INCREMENT PRIMARY KEY, isdeleted INT DEFAULT 0);
-- the 20 below are all (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64)):
CREATE TABLE edc_task (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_taskstep (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_tasklog (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_taskoperator (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_nodeoperator (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_nodeoperator_v (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_nodeoperatemenu_v (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_operatorrule (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_pagedata (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_pagedatas (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_pageformula (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_excelcolstyle (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_formcombinetable (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_form_field (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_form_custable (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_form_wxshare (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_form_page_setting (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
CREATE TABLE edc_form_page_rules (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64));
-- ===== host stand-ins of the mobile-mode skins and functions =====
CREATE TABLE mobilemode_skin (id VARCHAR(100) PRIMARY KEY, name VARCHAR(500));
CREATE TABLE mobilemode_function (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(500));
