-- preset bill registrations
INSERT INTO t_fah_regbill (fid, fsrcbilltype, fenable, fissystem, fcreatorid, fcreatetime) VALUES
(2360000000000000701, 'ar_invoice', '1', '1', 1, '2025-12-11 00:00:00'),
(2360000000000000702, 'ap_invoice', '1', '1', 1, '2025-12-11 00:00:00');
