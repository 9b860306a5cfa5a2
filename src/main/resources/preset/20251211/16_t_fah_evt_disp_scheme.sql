/* preset dispatch schemes, with their dispatch rules
   and owning-org rows, all of the default root org */
INSERT INTO t_fah_evt_disp_scheme (fid, fnumber, fsourcebill, fenable, fcreateorg, fissystem, fcreatorid, fcreatetime) VALUES
(2360000000000001601, 'DS001', 'ar_invoice', '1', 100000, '1', 1, '2025-12-11 00:00:00'),
(2360000000000001602, 'DS002', 'ap_invoice', '1', 100000, '1', 1, '2025-12-11 00:00:00');
INSERT INTO t_fah_evt_disp_rule (fid, fdispatchid, forgid) VALUES
(2360000000000001611, 2360000000000001601, 100000),
(2360000000000001612, 2360000000000001602, 100000);
INSERT INTO t_fah_valmap_type_org (fid, fmaptypeid, ftargetbaseprop, fownorgid) VALUES
(2360000000000001621, 2360000000000001601, 'fah_evt_dispatch_scheme', 100000),
(2360000000000001622, 2360000000000001602, 'fah_evt_dispatch_scheme', 100000);
