-- Seed rows of the host tables (host-schema.sql). Every seed password is 1.
-- sysadmin (id 1): the system administrator, holds every right.
INSERT INTO hrmresourcemanager (id, loginid, password, lastname, status) VALUES (1, 'sysadmin', '1', 'sysadmin', 1);
INSERT INTO hrmsubcompany (id, subcompanyname) VALUES (1, 'HQ');
INSERT INTO hrmdepartment (id, departmentname, departmentmark, subcompanyid1) VALUES (1, 'Development', 'Development', 1);
INSERT INTO hrmjobtitles (id, jobtitlemark, jobtitlename) VALUES (1, 'Developer', 'Developer');
-- coder (id 2): holds every right the module checks, through role 1, and has a mobile number (the market's statistics forward needs one).
INSERT INTO hrmresource (id, loginid, password, lastname, sex, mobile, email, departmentid, subcompanyid1, jobtitle, seclevel, status)
  VALUES (2, 'coder', '1', 'coder', '0', '13800000002', 'coder@localhost', 1, 1, 1, 10, 1);
-- guest (id 3): no role, no right.
INSERT INTO hrmresource (id, loginid, password, lastname, sex, mobile, email, departmentid, subcompanyid1, jobtitle, seclevel, status)
  VALUES (3, 'guest', '1', 'guest', '0', '', 'guest@localhost', 1, 1, 1, 10, 1);
INSERT INTO hrmroles (id, rolesmark, rolesname) VALUES (1, 'Developers', 'Developers');
INSERT INTO hrmrolemembers (roleid, resourceid, rolelevel) VALUES (1, 2, 2);
-- The right keys the module checks; 2398 is the online-coding right (EcodeUtil lists its holders as coding staff).
INSERT INTO systemrights (id, rightdetail, rightname) VALUES (2398, 'CodingOnline:Front-end', 'Online coding');
INSERT INTO systemrights (id, rightdetail, rightname) VALUES (3001, 'CodingOnlineAdmin:Front-end', 'Online coding administration');
INSERT INTO systemrights (id, rightdetail, rightname) VALUES (3002, 'CloudStoreAppReport:find', 'App report: view');
INSERT INTO systemrights (id, rightdetail, rightname) VALUES (3003, 'CloudStoreAppReport:manage', 'App report: manage');
INSERT INTO systemrights (id, rightdetail, rightname) VALUES (3004, 'EDesign:Edit', 'Design: edit');
INSERT INTO systemrights (id, rightdetail, rightname) VALUES (3005, 'SystemTemplate:Edit', 'System template: edit');
INSERT INTO systemrights (id, rightdetail, rightname) VALUES (3006, 'homepage:Maint', 'Portal: maintain');
INSERT INTO systemrights (id, rightdetail, rightname) VALUES (3007, 'FormManage:All', 'Forms: manage');
INSERT INTO systemrights (id, rightdetail, rightname) VALUES (3008, 'WorkflowManage:All', 'Workflows: manage');
INSERT INTO systemrights (id, rightdetail, rightname) VALUES (3009, 'HtmlLayoutListManage:All', 'Form templates: manage');
INSERT INTO systemrights (id, rightdetail, rightname) VALUES (3010, 'DocMouldEdit:Edit', 'Document templates: edit');
INSERT INTO systemrights (id, rightdetail, rightname) VALUES (3011, 'edc:formEnCodeSetting', 'Data center form coding');
INSERT INTO systemrights (id, rightdetail, rightname) VALUES (3012, 'edc:excelSetting', 'Data center sheets');
INSERT INTO systemrights (id, rightdetail, rightname) VALUES (3013, 'MobileModeSet:All', 'Mobile mode: manage');
INSERT INTO systemrightroles (rightid, roleid, rolelevel) SELECT id, 1, 2 FROM systemrights;
-- The data center's rule that lets coder create apps (rightType 1: create an app; shareType 1: one user; at most 100).
INSERT INTO edc_apprightsetting (righttype, sharetype, relatedid, includesub, isrelatedcreator, maxcreatenum, createtype)
  VALUES (1, 1, '2', 0, 0, 100, 'EXCEL,FORM');
