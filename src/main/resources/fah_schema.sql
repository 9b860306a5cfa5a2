-- The FAH tables that the upgrade services and the preset rule data use, for PostgreSQL.
-- Flags are char(1) holding '1' or '0'.
create table t_fah_regbill (fid bigint primary key, fsrcbilltype varchar(100), fenable char(1), fissystem char(1), fcreatorid bigint, fcreatetime timestamp);
create table t_fah_acctrule_universal (fid bigint primary key, fsrcbilltype varchar(100), fenable char(1), fstatus char(1), fcreateevtflag char(1));
create table t_fah_evt_disp_scheme (fid bigint primary key, fnumber varchar(100), fsourcebill varchar(100), fenable char(1), fcreateorg bigint, fissystem char(1), fcreatorid bigint, fcreatetime timestamp);
create table t_fah_evt_disp_rule (fid bigint primary key, fdispatchid bigint, forgid bigint);
create table t_fah_valmap_type (fid bigint primary key, fnumber varchar(100), forgid bigint, fissystem char(1), fcreatorid bigint, fcreatetime timestamp);
create table t_fah_valmap_type_org (fid bigint primary key, fmaptypeid bigint, ftargetbaseprop varchar(100), fownorgid bigint);
create table t_fah_valmap_struc (fid bigint primary key, fnumber varchar(100), fissystem char(1), fcreatorid bigint, fcreatetime timestamp);
create table t_fah_flex_struc (fid bigint primary key, freftypeid bigint, ffieldusagetype int, fattdatatype varchar(10));
create table t_bd_accounttable (fid bigint primary key, fenable char(1));
create table t_fah_reference_field (fid bigint primary key, fname varchar(255), freffieldcfgid bigint, fevtruleid bigint, fevtlinetypeid bigint);
create table t_fah_reference_field_l (fpkid bigint primary key, fid bigint, flocaleid varchar(10), fname varchar(255));
create table t_fah_evt_gen_rule (fid bigint primary key, fnumber varchar(100), fsourcebill varchar(100), fsourceentry varchar(100), fenable char(1), fstatus char(1), fissystem char(1), fcreatorid bigint, fcreatetime timestamp, fmodifierid bigint, fmodifytime timestamp);
create table t_fah_evtline_gen_rule (fid bigint, fevtlinetypeid bigint, famountid bigint);
create table t_fah_extract_field (fid bigint primary key, ffieldkey varchar(255));
create table t_fah_dvf_ref_expr (fid bigint primary key, fnumber varchar(30), fname varchar(255), fexprdvfcfgid bigint, fsrcbilltype varchar(100), fsrcbillentry varchar(100), fenable char(1), fstatus char(1), fmasterid bigint, fissystem char(1), fcreatorid bigint, fcreatetime timestamp, fmodifierid bigint, fmodifytime timestamp);
create table t_fah_dvf_ref_expr_l (fpkid bigint primary key, fid bigint, flocaleid varchar(10), fname varchar(255));
create table t_fah_biz_class (fid bigint primary key, fnumber varchar(100), fissystem char(1), fcreatorid bigint, fcreatetime timestamp);
create table t_fah_biz_type (fid bigint primary key, fnumber varchar(100), fbizclassid bigint, fissystem char(1), fcreatorid bigint, fcreatetime timestamp);
create table t_fah_evt_linetype (fid bigint primary key, fnumber varchar(100), fissystem char(1), fcreatorid bigint, fcreatetime timestamp);
create table t_fah_valmap_type_group (fid bigint primary key, fnumber varchar(100), fissystem char(1), fcreatorid bigint, fcreatetime timestamp);
create table t_fah_xla_merge_rule (fid bigint primary key, fnumber varchar(100), fissystem char(1), fcreatorid bigint, fcreatetime timestamp);
create table t_fah_mulconditions (fid bigint primary key, fnumber varchar(100), fissystem char(1), fcreatorid bigint, fcreatetime timestamp);
create table t_fah_evt_acctrule (fid bigint primary key, fnumber varchar(100), fevtruleid bigint, fissystem char(1), fcreatorid bigint, fcreatetime timestamp);
